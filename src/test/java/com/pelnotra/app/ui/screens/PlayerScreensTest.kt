package com.pelnotra.app.ui.screens

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.service.FloatingLyricsService
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.viewmodel.MusicViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/**
 * The issue-9 screens on the real view model and player, over a scanned folder of three short WAV
 * files (AlbumA: Alpha, Beta; AlbumB: Gamma) and an .lrc for Alpha. Until NavGraph compiles, the
 * screens are hosted here as NavGraph hosts them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PlayerScreensTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var host: PlaybackHost
    private lateinit var vm: MusicViewModel
    private lateinit var nav: NavHostController
    private val player get() = vm.playerController

    @Before fun setUp() {
        host = PlaybackHost.start()
        clearLibrary()
        val dir = File(context.filesDir, "music")
        listOf("AlbumA/Alpha", "AlbumA/Beta", "AlbumB/Gamma").forEach { name ->
            PlaybackHost.writeWav(File(dir, "$name.wav").apply { parentFile!!.mkdirs() }, 3.0)
        }
        File(dir, "AlbumA/Alpha.lrc").writeText("[00:00.00]第一行\n[00:01.00]第二行\n[00:02.00]第三行\n")
        host.connect { vm = MusicViewModel(context as Application) }
        vm.addScanFolder(dir.absolutePath)
        vm.scanMusic()
        host.runUntil(60_000) { vm.songs.value.size == 3 }
        // The view model restores the last playing song 500 ms after the library first loads.
        host.idle(1000)
        compose.setContent { ScreensHost(vm) }
    }

    @After fun tearDown() {
        host.stop()
        clearLibrary()
    }

    /** The database instance outlives a test under Robolectric: each test starts and ends with an empty library. */
    private fun clearLibrary() = kotlin.concurrent.thread { (context as MusicPlayerApp).database.clearAllTables() }.join()

    @Composable
    private fun ScreensHost(vm: MusicViewModel) {
        nav = rememberNavController()
        val songs by vm.songs.collectAsState()
        val currentSong by vm.currentSong.collectAsState()
        val isPlaying by vm.isPlaying.collectAsState()
        val searchQuery by vm.searchQuery.collectAsState()
        val searchResults by vm.searchResults.collectAsState()
        NavHost(nav, Screen.Search.route) {
            composable(Screen.Search.route) {
                SearchScreen(searchQuery, searchResults, currentSong, vm::setSearchQuery, { vm.playSong(it, songs) })
            }
            composable(Screen.AlbumDetail.route) { AlbumDetailScreen(songs, currentSong, nav, vm) }
            composable(Screen.Queue.route) { QueueScreen(vm, nav) }
            composable(Screen.Equalizer.route) { EqualizerScreen(vm, nav) }
            composable(Screen.FloatingLyricsSettings.route) { FloatingLyricsSettingsScreen(vm, nav) }
            composable(Screen.NowPlaying.route) {
                val c = vm.playerController
                NowPlayingScreen(vm, currentSong, isPlaying, c::playPause, c::skipToNext, c::skipToPrevious, c::seekTo, c::toggleShuffle, c::toggleRepeat, nav)
            }
        }
    }

    private fun node(text: String, byDescription: Boolean): SemanticsNodeInteraction {
        compose.waitForIdle()
        return if (byDescription) compose.onNodeWithContentDescription(text) else compose.onNodeWithText(text)
    }

    private fun click(text: String, byDescription: Boolean = false) {
        node(text, byDescription).performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String): Boolean {
        compose.waitForIdle()
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(route: String) {
        compose.runOnUiThread { nav.navigate(route) }
        compose.waitForIdle()
    }

    private fun playAlpha() {
        vm.playSong(vm.songs.value.first { it.title == "Alpha" }, vm.songs.value.sortedBy { it.title })
        host.runUntil { player.isPlaying.value }
    }

    private fun titles() = player.playlist.value.map { it.title }

    @Test fun searchShowsTheMatchesAndATapPlays() {
        compose.onNode(hasSetTextAction()).performTextInput("gam")
        host.runUntil { vm.searchResults.value.isNotEmpty() }
        assertTrue(shown("Gamma") && !shown("Alpha"))
        click("Gamma")
        host.runUntil { player.isPlaying.value }
        assertEquals("Gamma", player.currentSong.value?.title)
    }

    @Test fun albumDetailListsItsSongsAndPlaysThem() {
        open(Screen.AlbumDetail.createRoute("AlbumA"))
        assertTrue(shown("Alpha") && shown("Beta") && !shown("Gamma"))
        click("播放全部")
        host.runUntil { player.isPlaying.value }
        assertEquals(listOf("Alpha", "Beta"), titles())
        assertEquals("Alpha", player.currentSong.value?.title)
    }

    @Test fun queuePlaysAtIndexRemovesAndClears() {
        playAlpha()
        open(Screen.Queue.route)
        click("Gamma")
        host.runUntil { player.currentSong.value?.title == "Gamma" }
        click("移除 Alpha", byDescription = true)
        assertEquals(listOf("Beta", "Gamma"), titles())
        click("清空")
        assertTrue(player.playlist.value.isEmpty() && shown("播放队列为空"))
    }

    @Test fun nowPlayingControlsThePlayerAndFollowsTheLyrics() {
        playAlpha()
        open(Screen.NowPlaying.route)
        assertTrue(shown("Alpha"))
        click("暂停", byDescription = true)
        host.runUntil { !player.isPlaying.value }
        click("播放", byDescription = true)
        host.runUntil { player.isPlaying.value }
        click("下一首", byDescription = true)
        host.runUntil { player.currentSong.value?.title == "Beta" }
        click("上一首", byDescription = true)
        host.runUntil { player.currentSong.value?.title == "Alpha" }
        click("随机播放：关", byDescription = true)
        click("循环：关", byDescription = true)
        assertTrue(player.shuffleMode.value)
        node("列表循环", byDescription = true)

        // The lyric line follows the position; a double tap seeks to a line; the offset moves them.
        click("Lyrics", byDescription = true)
        host.runUntil { vm.currentLyricIndex.value == 1 }
        node("第三行", byDescription = false).performTouchInput { doubleClick() }
        host.runUntil { player.currentPosition.value >= 2000 && vm.currentLyricIndex.value == 2 }
        click("+0.5s")
        host.runUntil { vm.lyricOffset.value == 500L }
        click("偏移 +0.5s")
        host.runUntil { vm.lyricOffset.value == 0L }

        click("歌词设置", byDescription = true)
        click("靠左")
        click("模糊效果")
        click("完成")
        assertEquals("left", vm.lyricsAlignment.value)
        assertFalse(vm.lyricsBlurEnabled.value)

        click(" 1.00x")
        click("恢复默认")
        click("完成")
        click(" 定时")
        click("15 分钟")
        assertTrue(vm.isTimerActive.value)
        assertEquals(15 * 60_000L, vm.timerRemainingMs.value)
    }

    @Test fun equalizerSwitchesAndAppliesAPreset() {
        open(Screen.NowPlaying.route)
        click("音效", byDescription = true)
        click("全部音效设置")
        click("均衡器")
        assertTrue(vm.eqEnabled.value)
        click("摇滚")
        assertEquals(2, vm.eqPreset.value)
        assertEquals(listOf(500, 300, -100, 300, 500), vm.getEqBands().map { it.level })
        click("环绕声")
        assertTrue(vm.virtualizerEnabled.value)
    }

    @Test fun floatingLyricsAskForThePermissionThenTurnOnAndLock() {
        open(Screen.FloatingLyricsSettings.route)
        ShadowSettings.setCanDrawOverlays(false)
        click("显示桌面歌词")
        val app = shadowOf(context as Application)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        assertFalse(vm.floatingLyricsEnabled.value)

        ShadowSettings.setCanDrawOverlays(true)
        click("显示桌面歌词")
        assertTrue(vm.floatingLyricsEnabled.value)
        assertTrue(generateSequence { app.nextStartedService }.any { it.component?.className == FloatingLyricsService::class.java.name })
        click("锁定位置（点击穿透）")
        click("双行显示")
        click("重置位置")
        assertTrue(vm.floatingLyricsLocked.value)
        assertTrue(vm.floatingLyricsDoubleLine.value)
        assertEquals(100, vm.floatingLyricsPositionY.value)
        click("显示桌面歌词")
        assertFalse(vm.floatingLyricsEnabled.value)
    }
}
