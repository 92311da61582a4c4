/*
 * Tests MusicViewModel built through ViewModelProvider and AndroidViewModelFactory, backed by the
 * app's real database and repositories, a PlaybackHost player and the servers from TestServers.
 * start brings up the servers and the player host, then creates the view model inside
 * host.connect. stop clears the ViewModelStore first, so the view model is torn down before the
 * player and servers stop. Assertions poll state flows with host.runUntil, and now reads the first
 * value of a Flow property.
 */
package com.pelnotra.app.ui.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.TestServers
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.remote.RcloneWebDav
import com.pelnotra.stubs.SubsonicServer
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The merged view model, built as the app builds it, with the real repositories, the player and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MusicViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<MusicPlayerApp>()
    private lateinit var servers: TestServers
    private lateinit var host: PlaybackHost
    /**
     * This is a var because the restart test clears this store and replaces it to build a fresh
     * view model.
     */
    private var store = ViewModelStore()
    private lateinit var vm: MusicViewModel

    @Before fun start() {
        servers = TestServers.start(app)
        host = PlaybackHost.start()
        host.connect { vm = newViewModel() }
    }

    @After fun stop() {
        store.clear()
        host.stop()
        servers.stop()
    }

    private fun newViewModel() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MusicViewModel::class.java]

    /**
     * Blocks until the flow's first value arrives, which for the DAO-backed playlist flows is the
     * current contents.
     */
    private fun <T> Flow<T>.now(): T = runBlocking { first() }

    /**
     * Scans three three-second WAVs: two in Album A and one at the folder root. Only one.wav gets
     * a two-line LRC file beside it.
     */
    private fun scanLibrary(): File {
        val dir = tmp.newFolder("music")
        File(dir, "Album A").mkdirs()
        PlaybackHost.writeWav(File(dir, "Album A/one.wav"), 3.0)
        PlaybackHost.writeWav(File(dir, "Album A/two.wav"), 3.0)
        PlaybackHost.writeWav(File(dir, "three.wav"), 3.0)
        File(dir, "one.lrc").delete()
        File(dir, "Album A/one.lrc").writeText("[00:00.00]first line\n[00:01.00]second line\n")
        vm.addScanFolder(dir.absolutePath)
        vm.scanMusic()
        // The first wait sees the scan start. Without it, a not-scanning state from before the
        // scan begins could satisfy the end condition.
        host.runUntil { vm.isScanning.value }
        host.runUntil { !vm.isScanning.value && vm.songs.value.size == 3 }
        return dir
    }

    @Test fun scanSearchPlayLyricOffsetAndPlaylists() {
        scanLibrary()
        // Album names come out as the containing folder's name: Album A for two files and music,
        // the root folder, for three.
        assertEquals(listOf("Album A", "music"), vm.albums.value.map { it.name })
        assertEquals(1, vm.artists.value.size)
        vm.setSearchQuery("tw")
        // Only the title two contains tw.
        host.runUntil { vm.searchResults.value.map { it.title } == listOf("two") }

        val one = vm.songs.value.first { it.title == "one" }
        val two = vm.songs.value.first { it.title == "two" }
        vm.playSong(one)
        // The two lyric lines come from the LRC file next to one.wav.
        host.runUntil(60_000) { vm.playerController.isPlaying.value && vm.lyrics.value.size == 2 }
        host.runUntil { vm.currentLyricIndex.value >= 0 }
        vm.adjustLyricOffset(500)
        // The offset is persisted under the key local_ followed by the song id.
        host.runUntil { runBlocking { app.database.lyricOffsetDao().getOffset("local_${one.id}")?.offsetMs } == 500L }
        vm.playSong(two)
        host.runUntil { vm.playerController.currentSong.value == two }
        // two has no LRC file, so switching to it clears the lyrics and shows an offset of 0.
        host.runUntil { vm.lyricOffset.value == 0L && vm.lyrics.value.isEmpty() }
        vm.playSong(one)
        // Returning to one reloads its stored offset of 500 ms.
        host.runUntil { vm.lyricOffset.value == 500L }

        vm.createPlaylist("Mine", PlaylistType.LOCAL)
        host.runUntil { vm.localPlaylists.now().isNotEmpty() }
        val playlist = vm.localPlaylists.now().single()
        val inPlaylist = { runBlocking { app.database.playlistDao().getSongsInPlaylist(playlist.id).first() } }
        vm.addSongsToPlaylist(playlist.id, listOf(two, one))
        // The playlist keeps the order the songs were added in, two before one, and removal keeps
        // one.
        host.runUntil { inPlaylist() == listOf(two, one) }
        vm.removeSongFromPlaylist(playlist.id, two.id)
        host.runUntil { inPlaylist() == listOf(one) }
    }

    @Test fun onlineSearchAndTopListsFromTheMusicApi() {
        // The view model picks up the music server URL from the preferences TestServers wrote,
        // then loads two top lists.
        host.runUntil { vm.apiBaseUrl.value == servers.music.url && vm.topLists.value.isNotEmpty() }
        assertEquals(listOf("新歌榜", "热歌榜"), vm.topLists.value.map { it.name })
        vm.setOnlineSearchQuery("Tone")
        vm.searchOnline()
        host.runUntil { !vm.isOnlineSearching.value && vm.onlineSearchResults.value.isNotEmpty() }
        // An online search without a platform choice returns one platform only.
        assertEquals(setOf("netease"), vm.onlineSearchResults.value.map { it.platform }.toSet())
        vm.loadTopListSongs("new")
        host.runUntil { vm.topListSongs.value.size == 5 }
    }

    @Test fun loginBackupAndRestore() {
        vm.register("bob", "bob@example.org", "pw123456")
        host.runUntil { !vm.accountLoading.value }
        vm.login("bob", "wrong")
        // A wrong password sets accountError. The successful login afterwards leaves it null.
        host.runUntil { vm.accountError.value != null }
        vm.login("bob", "pw123456")
        host.runUntil { vm.isLoggedIn.value && !vm.accountLoading.value }
        assertNull(vm.accountError.value)

        vm.createPlaylist("Road", PlaylistType.ONLINE, "car")
        host.runUntil { vm.onlinePlaylists.now().isNotEmpty() }
        vm.backupData()
        // After backup, the sync status reports that the server holds a backup.
        host.runUntil { vm.syncStatus.value?.hasBackup == true }
        vm.deletePlaylist(vm.onlinePlaylists.now().single())
        host.runUntil { vm.allPlaylists.now().isEmpty() }
        vm.restoreData()
        // Restoring brings back the deleted playlist together with its description.
        host.runUntil { vm.allPlaylists.now().map { it.name } == listOf("Road") }
        assertEquals("car", vm.allPlaylists.now().single().description)
    }

    @Test fun webDavAndNavidromeConfigsSaveTestAndDelete() {
        val dav = RcloneWebDav(tmp.newFolder("dav"), "u", "p")
        val subsonic = SubsonicServer(user = "demo", password = "demo").apply { start() }
        try {
            vm.saveWebDavConfig(WebDavConfig(name = "nas", serverUrl = dav.url, username = "u", password = "x"))
            host.runUntil { vm.webDavConfigs.value.size == 1 }
            // Saving a copy of the stored config updates it in place: single() requires that there
            // is still exactly one config.
            vm.saveWebDavConfig(vm.webDavConfigs.value.single().copy(password = "p"))
            host.runUntil { vm.webDavConfigs.value.single().password == "p" }
            vm.testWebDavConnection(vm.webDavConfigs.value.single())
            // The connection test passes only once the password matches the server's.
            host.runUntil { vm.webDavTestResult.value == true }
            vm.deleteWebDavConfig(vm.webDavConfigs.value.single())
            host.runUntil { vm.webDavConfigs.value.isEmpty() }

            vm.saveNavidromeConfig(NavidromeConfig(name = "home", serverUrl = subsonic.url, username = "demo", password = "demo"))
            host.runUntil { vm.navidromeConfigs.now().size == 1 }
            val config = vm.navidromeConfigs.now().single()
            vm.testNavidromeConnection(config)
            host.runUntil { vm.navidromeTestResult.value == true }
            vm.connectNavidrome(config)
            // Connecting loads the server's artists; the wait also requires loading to have
            // finished.
            host.runUntil { !vm.navidromeLoading.value && vm.navidromeArtists.value.isNotEmpty() }
            vm.deleteNavidromeConfig(config)
            host.runUntil { vm.navidromeConfigs.now().isEmpty() }
        } finally {
            subsonic.stop()
            dav.stop()
        }
    }

    @Test fun playingStateIsSavedAndRestoredOnTheNextStart() {
        scanLibrary()
        val two = vm.songs.value.first { it.title == "two" }
        vm.playSong(two)
        host.runUntil { vm.playerController.isPlaying.value }
        vm.playerController.seekTo(1500)
        host.runUntil { host.player.currentPosition >= 1500 }
        vm.playerController.pause()
        host.runUntil { !vm.playerController.isPlaying.value }

        // Clearing the store ends the old view model, and a new store and view model model the
        // next start of the app.
        store.clear()
        store = ViewModelStore()
        host.connect { vm = newViewModel() }
        host.runUntil { vm.playerController.currentSong.value == two }
        // The restored position must be at least 1400 ms, 100 ms below the 1500 ms seek, so a
        // small difference from the saved position still passes.
        host.runUntil { host.player.currentPosition >= 1400 }
        assertNotNull(vm.playerController.currentSong.value)
        assertTrue(!vm.playerController.isPlaying.value)
    }
}
