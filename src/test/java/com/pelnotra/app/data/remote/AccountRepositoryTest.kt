/*
 * Runs the account, message, announcement, poll and config calls over real HTTP. The backend URL
 * points at a per-test server, which the After method stops. register logs the user in, so calls
 * made after it carry a session. The admin helper posts JSON straight to the server's admin paths,
 * to create messages and polls that the app only reads.
 */
package com.pelnotra.app.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.api.LocalSongBackup
import com.pelnotra.app.data.api.PollApi
import com.pelnotra.app.data.api.SongBackup
import com.pelnotra.app.data.api.WebDavConfigBackup
import com.pelnotra.app.data.config.AppConfigManager
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.stubs.AccountServer
import com.pelnotra.stubs.ConfigServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AccountRepository, PollApi and AppConfigManager against the account and config stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started as the instance is built, so it is already listening when the Before method reads
     * its url.
     */
    private val server = AccountServer().apply { start() }

    @Before fun pointAtServer() = AppPreferences(context).setBackendServerUrl(server.url)
    @After fun stop() = server.stop()

    /**
     * Goes around the app: posts the JSON with a bare client and no session, and fails the test
     * unless the server answers with a success status.
     */
    private fun admin(path: String, json: String) = OkHttpClient().newCall(
        Request.Builder().url(server.url + path).post(json.toRequestBody()).build()
    ).execute().use { assertTrue(it.isSuccessful) }

    /**
     * A wrong password fails and leaves isLoggedIn false, and the right one returns the same user
     * as register. A fresh account reports no backup until backupData runs. The song maps are
     * keyed by the playlist id 3, and restore gives back the playlist, its songs, settings and
     * WebDAV config.
     */
    @Test fun registerLoginProfileBackupRestoreRoundTrip() = runBlocking {
        val account = AccountRepository(context)
        val user = account.register("alice", "alice@example.org", "secret1").getOrThrow()
        account.logout()
        assertTrue(account.login("alice", "wrong-password").isFailure)
        assertFalse(account.isLoggedIn.value)
        assertEquals(user, account.login("alice", "secret1").getOrThrow())
        assertEquals("alice@example.org", account.getProfile().getOrThrow().email)
        assertFalse(account.getSyncStatus().getOrThrow().hasBackup)

        val playlist = Playlist(id = 3, name = "Road", description = "car", type = PlaylistType.LOCAL)
        // The trailing positional arguments are settings. Restore below shows the first of them
        // coming back as themeMode.
        val info = account.backupData(
            listOf(playlist),
            mapOf(3L to listOf(SongBackup("1001", "Morning Tone", "Sine Quartet", "First Light", "netease", false))),
            mapOf(3L to listOf(LocalSongBackup("Rain", "Me", "Home", 61000, "/music/rain.mp3"))),
            listOf(WebDavConfigBackup("nas", "http://127.0.0.1:1/dav", "u", "p", "/music")),
            "DARK", "http://127.0.0.1:2", true, false, "/music/dl"
        ).getOrThrow()
        // playlistCount counts playlists, not songs: one playlist holding two songs gives 1.
        assertEquals(1, info.playlistCount)
        assertTrue(account.getSyncStatus().getOrThrow().hasBackup)

        val restored = account.restoreData().getOrThrow()
        val backedUp = restored.playlists.single()
        assertEquals("Road" to "LOCAL", backedUp.name to backedUp.type)
        assertEquals("Morning Tone", backedUp.onlineSongs.single().name)
        assertEquals("/music/rain.mp3", backedUp.localSongs.single().filePath)
        assertEquals("DARK", restored.settings.themeMode)
        assertEquals("/music", restored.webDavConfigs.single().rootPath)
    }

    /**
     * A server that knows the token gives Valid, and a stopped server gives Retryable. A new
     * server on the same port, with none of the old sessions, gives Invalid and ends the login.
     */
    @Test fun sessionEndsWhenTheServerNoLongerKnowsTheToken() = runBlocking {
        val account = AccountRepository(context)
        account.register("bob", "bob@example.org", "secret1").getOrThrow()
        assertEquals(AccountRepository.SessionValidationResult.Valid, account.validateSession())
        server.stop()
        assertEquals(AccountRepository.SessionValidationResult.Retryable, account.validateSession())
        // It reuses the port, so the stored backend URL still reaches it.
        val fresh = AccountServer(server.port).apply { start() }
        try {
            assertEquals(AccountRepository.SessionValidationResult.Invalid, account.validateSession())
            assertFalse(account.isLoggedIn.value)
        } finally { fresh.stop() }
    }

    @Test fun messagesSendReadAndUnreadCount() = runBlocking {
        val account = AccountRepository(context)
        // Before registering there is no session, and the call returns a 401 code rather than
        // data.
        assertEquals(401, account.getMessages().code)
        account.register("carol", "carol@example.org", "secret1").getOrThrow()
        assertEquals(200, account.sendMessage("Hello admin").code)
        admin("/admin/messages", """{"username":"carol","content":"Welcome"}""")
        // Only the admin's message counts as unread; the user's own sent message does not.
        assertEquals(1, account.getUnreadCount().data)

        val messages = account.getMessages().data!!
        assertEquals("Hello admin", messages.outbox!!.single().content)
        val welcome = messages.inbox!!.single()
        // isRead is a number, 0 while the message is unread.
        assertEquals("Welcome" to 0, welcome.content to welcome.isRead)
        assertEquals(200, account.markMessageAsRead(welcome.id).code)
        assertEquals(0, account.getUnreadCount().data)
    }

    @Test fun latestAnnouncementAndPollVote() = runBlocking {
        val account = AccountRepository(context)
        // With no announcements, the latest one comes back as null data.
        assertEquals(null, account.getLatestAnnouncement().data)
        server.addAnnouncement("Old news", "a")
        server.addAnnouncement("Maintenance tonight", "b")
        // The latest is the one added last.
        assertEquals("Maintenance tonight", account.getLatestAnnouncement().data!!.title)
        assertEquals(2, account.getAllAnnouncements().data!!.size)

        val user = account.register("dave", "dave@example.org", "secret1").getOrThrow()
        assertEquals(null, PollApi.getActivePoll(user.id).getOrThrow())
        admin("/admin/polls", """{"title":"Next feature?","options":["EQ","Themes"],"isMultipleChoice":false}""")
        val poll = PollApi.getActivePoll(user.id).getOrThrow()!!
        assertFalse(poll.hasVoted)
        // The poll is single-choice, so a vote for options 0 and 1 fails, while a vote for option
        // 1 alone succeeds and sets hasVoted.
        assertTrue(PollApi.submitVote(poll.id, user.id, listOf(0, 1)).isFailure)
        assertTrue(PollApi.submitVote(poll.id, user.id, listOf(1)).isSuccess)
        assertTrue(PollApi.getActivePoll(user.id).getOrThrow()!!.hasVoted)
    }

    @Test fun configServerGivesTheMusicApiAddress() = runBlocking {
        // The served address ends in a slash, which is missing from the returned value. A config
        // path the server does not serve gives a failure.
        val config = ConfigServer(musicApiBaseUrl = "http://127.0.0.1:8083/").apply { start() }
        try {
            AppPreferences(context).setConfigUrl(config.url + "/api/app/config")
            assertEquals("http://127.0.0.1:8083", AppConfigManager().fetchMusicApiBaseUrl().getOrThrow())
            AppPreferences(context).setConfigUrl(config.url + "/missing")
            assertTrue(AppConfigManager().fetchMusicApiBaseUrl().isFailure)
        } finally { config.stop() }
    }
}
