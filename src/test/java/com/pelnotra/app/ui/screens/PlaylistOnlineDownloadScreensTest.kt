/*
 * Drives MainActivity through the playlist, playlist detail, online, top-list detail and download
 * screens under Robolectric. Each test instance starts its own music API server and account
 * server. Every test calls launch, directly or through openOnline, before touching the UI. launch
 * points AppPreferences at both servers, optionally registers an account and turns online music
 * on, then builds the MainActivityDriver that stop later closes. Assertions combine what Compose
 * shows with state read from the view model, the player controller, the playlist DAO and the
 * requests the account server records.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.data.api.ApiClient
import com.pelnotra.app.data.download.DownloadStatus
import com.pelnotra.app.data.entity.OnlinePlaylistSong
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistSong
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.stubs.AccountServer
import com.pelnotra.stubs.MusicApiServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Issue 10's screens through MainActivity against the music API and account stand-ins: Playlist,
 * PlaylistDetail, Online, TopListDetail and Download.
 */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field in a dialog never lets Compose idle under Robolectric.
@Config(qualifiers = "w320dp-h640dp")
class PlaylistOnlineDownloadScreensTest {
    /**
     * The empty rule starts no activity of its own, so launch can write preferences before
     * MainActivityDriver starts MainActivity with this rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<MusicPlayerApp>()
    private val dao = context.database.playlistDao()
    private val music = MusicApiServer().apply { start() }
    /**
     * Two free downloads a day is the quota the online-screen test counts against when six songs
     * are requested and two are queued.
     */
    private val account = AccountServer(dailyFree = 2).apply { start() }
    private lateinit var app: MainActivityDriver
    /**
     * These are getters rather than stored values because app is only assigned inside launch.
     */
    private val viewModel get() = app.viewModel
    private val host get() = app.host

    /**
     * Every test here calls launch, so app is initialized by the time stop runs.
     */
    @After fun stop() {
        app.close()
        music.stop()
        account.stop()
        // ApiClient is reached statically, so its base URL outlives the test; resetting it keeps
        // the next test from reaching this test's stopped server.
        ApiClient.updateBaseUrl("")
    }

    /** Starts MainActivity on the stand-ins; online = logged in on the account stand-in with online music on. */
    private fun launch(online: Boolean = false) {
        // All preferences are written before MainActivityDriver is built, so the activity reads
        // them on its first start.
        val prefs = AppPreferences(context)
        prefs.setBackendServerUrl(account.url)
        prefs.setApiBaseUrl(music.url)
        if (online) {
            // getOrThrow turns a failed registration into a test failure instead of a launch that
            // is silently logged out.
            runBlocking { AccountRepository(context).register("alice", "alice@example.org", "secret1").getOrThrow() }
            prefs.setOnlineEnabled(true)
        }
        app = MainActivityDriver(compose)
    }

    private fun openOnline() {
        launch(online = true)
        app.openTab("Online")
        // This top-list name only appears once the top lists have loaded from the music API, so
        // the online tab is ready for input.
        waitForText("新歌榜")
    }

    /**
     * Polls for up to 20 seconds; with substring set, a node matches when its text contains the
     * given text.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun playlistDetailPlaysSearchesRemovesAndMarksDownloaded() {
        val dir = File(context.filesDir, "downloads").apply { mkdirs() }
        AppPreferences(context).setDownloadDir(dir.path)
        // The file name pairs the artist and name of online song 1003 inserted below, and the
        // badge check expects exactly one downloaded song.
        File(dir, "小方波 - 晴天的音.mp3").writeText("audio")
        // The playlist holds one local song and two online songs. 1001 gets orderIndex 1, and 1003
        // uses the constructor's default.
        val playlistId = runBlocking {
            val songId = context.database.songDao().insertSong(Song(title = "Rain", artist = "Me", album = "Home", path = "/music/rain.mp3"))
            dao.insertPlaylist(Playlist(name = "Mix")).also { id ->
                dao.insertPlaylistSong(PlaylistSong(id, songId))
                dao.insertOnlinePlaylistSong(OnlinePlaylistSong(id, "1003", "netease", "晴天的音", "小方波"))
                dao.insertOnlinePlaylistSong(OnlinePlaylistSong(id, "1001", "netease", "Morning Tone", "Sine Quartet", orderIndex = 1))
            }
        }
        launch()
        app.openTab("Playlists")
        app.click("Mix")
        waitForText("Morning Tone")
        // The downloaded badge: only the song whose file is in the download folder has it.
        assertEquals(1, compose.onAllNodesWithContentDescription("已下载").fetchSemanticsNodes().size)

        // Playing the whole playlist starts with the local song, which the wait on currentSong
        // confirms.
        app.click("播放全部")
        host.runUntil { viewModel.playerController.currentSong.value?.title == "Rain" }
        // Tapping an online row switches playback to currentOnlineSong instead of currentSong.
        app.click("Morning Tone")
        host.runUntil { viewModel.playerController.currentOnlineSong.value?.name == "Morning Tone" }

        // Logged out, the quota is 0: the batch download queues nothing and the quota dialog says so.
        app.click("多选")
        app.click("晴天的音")
        app.click("Morning Tone")
        app.click("批量下载")
        app.click("320k")
        waitForText("请求下载 2 首，今日下载配额已用完。")
        assertEquals(0, viewModel.downloadQueue.value.size)
        // The dialog, the quality choice and multi-select mode are closed in turn, so the normal
        // list and its search action are reachable again.
        app.click("知道了")
        app.click("取消")
        app.click("退出多选")

        app.click("搜索")
        compose.onNode(hasSetTextAction()).performTextInput("晴天")
        // The query matches only the 晴天的音 row, so the local song Rain disappears from the list.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Rain").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Morning Tone").assertDoesNotExist()
        // Only one row is left, so this removes 晴天的音 from the playlist, and the DAO check then
        // expects just Morning Tone.
        app.click("移除")
        host.runUntil { runBlocking { dao.getOnlineSongsInPlaylist(playlistId).first() }.map { it.name } == listOf("Morning Tone") }
    }

    @Test fun onlineScreenSearchesPlaysAddsToAPlaylistAndDownloads() {
        // An online playlist must exist before the add-to-playlist dialog opens. It is the only
        // playlist, which lets the later check call single().
        runBlocking { dao.insertPlaylist(Playlist(name = "Fav", type = PlaylistType.ONLINE)) }
        openOnline()
        compose.onNode(hasSetTextAction()).performTextInput("tone")
        app.click("搜索")
        waitForText("Evening Tone")
        // A default search covers one platform.
        assertEquals(setOf("netease"), viewModel.onlineSearchResults.value.map { it.platform }.toSet())
        app.click("全部平台")
        app.click("搜索")
        // After the platform choice is switched to all platforms, the same query returns results
        // from three platforms.
        host.runUntil { viewModel.onlineSearchResults.value.map { it.platform }.toSet().size == 3 }

        app.click("Morning Tone")
        host.runUntil { viewModel.playerController.currentOnlineSong.value?.name == "Morning Tone" }

        app.click("更多")
        app.click("添加到歌单")
        app.click("Fav")
        host.runUntil {
            runBlocking { dao.getOnlineSongsInPlaylist(dao.getAllPlaylists().first().single().id).first() }.map { it.name } == listOf("Morning Tone")
        }

        // The quality check asks the music API for OnlineSong.getPlayUrl, whose blanked piece it refuses.
        app.click("更多")
        app.click("下载")
        waitForText("没有可下载的音质")
        app.click("取消")

        // Six selected with a quota of two: two are queued and the quota dialog tells so.
        app.click("多选")
        // Select-all picks every search result, six of them according to the dialog text waited
        // for below.
        app.click("全选")
        app.click("批量下载")
        app.click("320k")
        waitForText("请求下载 6 首，今日剩余配额 2 首", substring = true)
        assertEquals(2, viewModel.downloadQueue.value.size)
    }

    @Test fun heartbeatAndOneStatsReportAStartReachTheAccountServer() {
        // A 40-second WAV keeps the song playing long enough for a heartbeat to be sent while it
        // plays.
        val rain = com.pelnotra.app.PlaybackHost.writeWav(File(context.filesDir, "rain.wav"), 40.0)
        runBlocking { context.database.songDao().insertSong(Song(title = "Rain", artist = "Me", album = "Home", path = rain.path)) }
        openOnline()
        // The first start sends a stats report, and its launchCount becomes the baseline for the
        // relaunch below.
        host.runUntil { account.lastStats("alice") != null }
        val launches = account.lastStats("alice")!!.get("launchCount").asInt
        compose.onNode(hasSetTextAction()).performTextInput("tone")
        app.click("搜索")
        waitForText("Evening Tone")
        app.openTab("Library")
        // The view model restores the last playing song 500 ms after the library first loads.
        host.idle(1000)
        app.click("Rain")
        // Waits until the latest heartbeat names Rain and reports that it is playing.
        host.runUntil(60_000) { account.lastHeartbeat("alice")?.let { it.get("currentSong").asString == "Rain" && it.get("isPlaying").asBoolean } == true }

        // The next start reports this one's launch, search and song.
        app.scenario.close()
        androidx.test.core.app.ActivityScenario.launch(com.pelnotra.app.ui.MainActivity::class.java).use {
            // Relaunching the activity sends another stats report, which should count exactly one
            // more launch than the baseline.
            host.runUntil { account.lastStats("alice")!!.get("launchCount").asInt == launches + 1 }
        }
        val stats = account.lastStats("alice")!!
        // The previous session made one online search and played one song.
        assertEquals(listOf(1, 1), listOf(stats.get("searchCount").asInt, stats.get("songsPlayed").asInt))
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    fun topListDetailPlaysAddsToAPlaylistAndLocatesTheSongShown() {
        runBlocking { dao.insertPlaylist(Playlist(name = "Fav", type = PlaylistType.ONLINE)) }
        openOnline()
        app.click("新歌榜")
        waitForText("共 5 首歌曲")
        // A snapshot of the loaded top list. Its first and third entries drive the play and locate
        // steps.
        val songs = viewModel.topListSongs.value
        app.click(songs.first().name)
        host.runUntil { viewModel.playerController.currentOnlineSong.value == songs.first() }
        app.click("更多")
        app.click("添加到歌单")
        app.click("Fav")
        // The first row's menu: whichever song it holds is the one added.
        compose.waitUntil(10_000) {
            runBlocking { dao.getOnlineSongsInPlaylist(dao.getAllPlaylists().first().single().id).first() }.map { it.name }.let { it.size == 1 && it[0] in songs.map { s -> s.name } }
        }

        // Locating the third song brings its row, not the next one, to the top of the list.
        viewModel.playerController.playOnlineSong(songs[2], songs, "320k")
        app.click("定位")
        compose.waitForIdle()
        compose.onNodeWithText(songs[2].name).assertIsDisplayed()
        // The header scrolled off the screen proves the list moved so the third row is at the top.
        compose.onNodeWithText("共 5 首歌曲").assertIsNotDisplayed()
    }

    @Test fun downloadScreenShowsTheQueueAndCancelsATask() {
        launch(online = true)
        app.click("Set")
        app.click("下载管理")
        // Two songs of one platform are taken from the music server's catalogue and rebuilt as
        // OnlineSong values for batchDownload.
        val songs = music.songs.filter { it.platform == "qq" }.take(2)
            .map { OnlineSong(it.id, it.name, it.artist, it.album, it.platform) }
        waitForText("暂无下载任务")
        // While the account stand-in is held, the first task waits on its quota check and the
        // second stays queued.
        synchronized(account) {
            viewModel.batchDownload(songs, "320k")
            waitForText("等待中", substring = true)
            // Index 1 is the cancel button of the second, still-queued task.
            compose.onAllNodesWithContentDescription("取消下载")[1].performSemanticsAction(SemanticsActions.OnClick)
            waitForText("已取消", substring = true)
        }
        // The other one fails at the music API, which refuses the blanked audio URL.
        waitForText("失败", substring = true)
        // Neither task completes: one was cancelled and the other failed.
        assertTrue(viewModel.downloadQueue.value.none { it.status == DownloadStatus.COMPLETED })
    }

    @Test fun playlistScreenCreatesOpensDeletesAndImportsAPlatformPlaylist() {
        launch(online = true)
        app.openTab("Playlists")
        app.click("Create Playlist")
        app.type("名称", "Road")
        app.click("创建")
        app.click("Road")
        app.waitFor("播放全部")
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The first click targets the playlist's delete action, and the second confirms it.
        app.click("删除")
        app.click("删除")
        waitForText("暂无歌单")
        assertTrue(runBlocking { dao.getAllPlaylists().first() }.isEmpty())

        app.click("导入歌单")
        // The music API server answers this ID with a playlist of the same name, which the
        // assertions below check in the UI and in the DAO.
        app.type("歌单ID", "First Light")
        app.click("导入")
        // The dialog closes on success and the online tab shows the new playlist.
        app.waitGone("歌单ID")
        waitForText("First Light")
        val imported = runBlocking { dao.getPlaylistsByType(PlaylistType.ONLINE).first() }.single()
        assertEquals("First Light", imported.name)
        assertTrue(runBlocking { dao.getOnlineSongsInPlaylist(imported.id).first() }.isNotEmpty())
    }
}
