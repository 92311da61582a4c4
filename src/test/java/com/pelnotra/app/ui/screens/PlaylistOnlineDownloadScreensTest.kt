package com.pelnotra.app.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.PlaybackHost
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
import com.pelnotra.app.ui.navigation.`NavGraphKt$NavGraph$5$3`
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.viewmodel.MusicViewModel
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
 * Issue 10's screens against the music API and account stand-ins, on their NavGraph routes (until
 * MainActivity compiles):
 * Playlist, PlaylistDetail, Online, TopListDetail and Download, and the playlists' JSON export and
 * import as the settings rows call them on the view model.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PlaylistOnlineDownloadScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MusicPlayerApp>()
    private val dao = app.database.playlistDao()
    private val music = MusicApiServer().apply { start() }
    private val account = AccountServer(dailyFree = 2).apply { start() }
    private val host = PlaybackHost.start()
    private lateinit var viewModel: MusicViewModel

    @After fun stop() {
        host.stop()
        music.stop()
        account.stop()
        ApiClient.updateBaseUrl("")
    }

    /**
     * Starts the screens on the stand-ins, at [start], inside a NavHost with the routes NavGraph
     * gives them; online = logged in on the account stand-in.
     */
    private fun launch(start: String, online: Boolean = false) {
        val prefs = AppPreferences(app)
        prefs.setBackendServerUrl(account.url)
        prefs.setApiBaseUrl(music.url)
        if (online) runBlocking { AccountRepository(app).register("alice", "alice@example.org", "secret1").getOrThrow() }
        host.connect { viewModel = MusicViewModel(app) }
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, start) {
                composable(Screen.Online.route) { `NavGraphKt$NavGraph$5$3`(viewModel, null, 0.dp, nav)(this, it) }
                composable(Screen.Playlist.route) { PlaylistScreen(viewModel, navController = nav) }
                composable(Screen.PlaylistDetail.route, listOf(navArgument("playlistId") { type = NavType.LongType })) {
                    PlaylistDetailScreen(viewModel, viewModel.playerController.currentSong.collectAsState().value, nav)
                }
                composable(Screen.TopListDetail.route, listOf("topListId", "topListName", "updateFrequency").map { navArgument(it) { type = NavType.StringType } }) {
                    TopListDetailScreen(viewModel, nav)
                }
                composable(Screen.Download.route) { DownloadScreen(viewModel, nav) }
            }
        }
        compose.waitForIdle()
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun playlistDetailPlaysSearchesRemovesAndMarksDownloaded() {
        val dir = File(app.filesDir, "downloads").apply { mkdirs() }
        AppPreferences(app).setDownloadDir(dir.path)
        File(dir, "小方波 - 晴天的音.mp3").writeText("audio")
        val playlistId = runBlocking {
            val songId = app.database.songDao().insertSong(Song(title = "Rain", artist = "Me", album = "Home", path = "/music/rain.mp3"))
            dao.insertPlaylist(Playlist(name = "Mix")).also { id ->
                dao.insertPlaylistSong(PlaylistSong(id, songId))
                dao.insertOnlinePlaylistSong(OnlinePlaylistSong(id, "1003", "netease", "晴天的音", "小方波"))
                dao.insertOnlinePlaylistSong(OnlinePlaylistSong(id, "1001", "netease", "Morning Tone", "Sine Quartet", orderIndex = 1))
            }
        }
        launch(Screen.Playlist.route)
        compose.onNodeWithText("Mix").performClick()
        waitForText("Morning Tone")
        // The downloaded badge: only the song whose file is in the download folder has it.
        assertEquals(1, compose.onAllNodesWithContentDescription("已下载").fetchSemanticsNodes().size)

        compose.onNodeWithContentDescription("播放全部").performClick()
        host.runUntil { viewModel.playerController.currentSong.value?.title == "Rain" }
        compose.onNodeWithText("Morning Tone").performClick()
        host.runUntil { viewModel.playerController.currentOnlineSong.value?.name == "Morning Tone" }

        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("晴天")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Rain").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Morning Tone").assertDoesNotExist()
        compose.onNodeWithContentDescription("移除").performClick()
        host.runUntil { runBlocking { dao.getOnlineSongsInPlaylist(playlistId).first() }.map { it.name } == listOf("Morning Tone") }
    }

    @Test fun onlineScreenSearchesPlaysAddsToAPlaylistAndDownloads() {
        runBlocking { dao.insertPlaylist(Playlist(name = "Fav", type = PlaylistType.ONLINE)) }
        launch(Screen.Online.route, online = true)
        waitForText("新歌榜")
        compose.onNode(hasSetTextAction()).performTextInput("tone")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitForText("Evening Tone")
        assertEquals(setOf("netease"), viewModel.onlineSearchResults.value.map { it.platform }.toSet())
        compose.onNodeWithText("全部平台").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        host.runUntil { viewModel.onlineSearchResults.value.map { it.platform }.toSet().size == 3 }

        compose.onAllNodesWithText("Morning Tone").onFirst().performClick()
        host.runUntil { viewModel.playerController.currentOnlineSong.value?.name == "Morning Tone" }

        compose.onAllNodesWithContentDescription("更多").onFirst().performClick()
        compose.onNodeWithText("添加到歌单").performClick()
        compose.onNodeWithText("Fav").performClick()
        host.runUntil {
            runBlocking { dao.getOnlineSongsInPlaylist(dao.getAllPlaylists().first().single().id).first() }.map { it.name } == listOf("Morning Tone")
        }

        // The quality check asks the music API for OnlineSong.getPlayUrl, whose blanked piece it refuses.
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick()
        compose.onNodeWithText("下载").performClick()
        waitForText("没有可下载的音质")
        compose.onNodeWithText("取消").performClick()

        // Six selected with a quota of two: two are queued and the quota dialog tells so.
        compose.onNodeWithContentDescription("多选").performClick()
        compose.onNodeWithContentDescription("全选").performClick()
        compose.onNodeWithContentDescription("批量下载").performClick()
        compose.onNodeWithText("320k").performClick()
        waitForText("请求下载 6 首，今日剩余配额 2 首", substring = true)
        assertEquals(2, viewModel.downloadQueue.value.size)
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    fun topListDetailPlaysAndLocatesTheSongShown() {
        launch(Screen.Online.route, online = true)
        waitForText("新歌榜")
        compose.onNodeWithText("新歌榜").performClick()
        waitForText("共 5 首歌曲")
        val songs = viewModel.topListSongs.value
        compose.onNodeWithText(songs.first().name).performClick()
        host.runUntil { viewModel.playerController.currentOnlineSong.value == songs.first() }

        // Locating the third song brings its row, not the next one, to the top of the list.
        viewModel.playerController.playOnlineSong(songs[2], songs, "320k")
        compose.onNodeWithContentDescription("定位").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(songs[2].name).assertIsDisplayed()
        compose.onNodeWithText("共 5 首歌曲").assertIsNotDisplayed()
    }

    @Test fun downloadScreenShowsTheQueueAndCancelsATask() {
        launch(Screen.Download.route, online = true)
        val songs = music.songs.filter { it.platform == "qq" }.take(2)
            .map { OnlineSong(it.id, it.name, it.artist, it.album, it.platform) }
        waitForText("暂无下载任务")
        // While the account stand-in is held, the first task waits on its quota check and the
        // second stays queued.
        synchronized(account) {
            viewModel.batchDownload(songs, "320k")
            waitForText("等待中", substring = true)
            compose.onAllNodesWithContentDescription("取消下载")[1].performClick()
            waitForText("已取消", substring = true)
        }
        // The other one fails at the music API, which refuses the blanked audio URL.
        waitForText("失败", substring = true)
        assertTrue(viewModel.downloadQueue.value.none { it.status == DownloadStatus.COMPLETED })
    }

    @Test fun playlistsExportAndImportAsDesktopJsonThroughTheViewModel() {
        runBlocking {
            val id = dao.insertPlaylist(Playlist(name = "Fav", type = PlaylistType.ONLINE))
            dao.insertOnlinePlaylistSong(OnlinePlaylistSong(id, "1001", "netease", "Morning Tone", "Sine Quartet"))
        }
        launch(Screen.Playlist.route)
        val json = viewModel.exportPlaylistsToJson()!!
        runBlocking { dao.getAllPlaylists().first().forEach { dao.deletePlaylist(it) } }
        var imported = -1
        viewModel.importPlaylistsFromJson(json) { imported = it }
        host.runUntil { imported >= 0 }
        assertTrue(imported > 0)
        val playlist = runBlocking { dao.getPlaylistsByType(PlaylistType.ONLINE).first() }.first { it.name == "Fav" }
        assertEquals(listOf("Morning Tone"), runBlocking { dao.getOnlineSongsInPlaylist(playlist.id).first() }.map { it.name })
        compose.onNodeWithText("En Todos").performClick()
        waitForText("Fav")
    }
}
