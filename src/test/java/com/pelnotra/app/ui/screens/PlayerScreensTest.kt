/*
 * Robolectric tests of the player screens through MainActivity, on the real view model and player.
 * setUp writes three WAV files in two album folders plus an .lrc for Alpha with lines at 0, 1 and
 * 2 seconds. It then adds the folder to the scan list, launches the driver, scans and waits until
 * three songs are loaded. Each test taps through screens by their texts and checks the player's
 * queue, current song and play state or the view model's settings. The playback host is run until
 * each expected condition holds, and playAlphaAndOpenNowPlaying is the shared start of the
 * NowPlaying tests.
 */
package com.pelnotra.app.ui.screens

import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.service.FloatingLyricsService
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/**
 * The issue-9 screens through MainActivity, on the real view model and player, over a folder of
 * three short WAV files (AlbumA: Alpha, Beta; AlbumB: Gamma) and an .lrc for Alpha that Library's
 * scan finds.
 */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field in a dialog never lets Compose idle under Robolectric.
@Config(qualifiers = "w320dp-h900dp")
class PlayerScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var app: MainActivityDriver
    /**
     * These are getters because the driver is made in setUp and viewModel fetches the activity's
     * model on each read.
     */
    private val host get() = app.host
    private val vm get() = app.viewModel
    private val player get() = vm.playerController

    @Before fun setUp() {
        val dir = File(context.filesDir, "music")
        listOf("AlbumA/Alpha", "AlbumA/Beta", "AlbumB/Gamma").forEach { name ->
            PlaybackHost.writeWav(File(dir, "$name.wav").apply { parentFile!!.mkdirs() }, 3.0)
        }
        // The lyrics test's indexes 1 and 2 rely on these three timestamps being one second apart.
        File(dir, "AlbumA/Alpha.lrc").writeText("[00:00.00]第一行\n[00:01.00]第二行\n[00:02.00]第三行\n")
        AppPreferences(context).addScanFolder(dir.absolutePath)
        app = MainActivityDriver(compose)
        app.click("Scan music")
        host.runUntil(60_000) { vm.songs.value.size == 3 }
        // The view model restores the last playing song 500 ms after the library first loads.
        host.idle(1000)
    }

    @After fun tearDown() = app.close()

    private fun click(text: String) = app.click(text)

    /**
     * This matches the exact text after idling, unlike the driver's substring search.
     */
    private fun shown(text: String): Boolean {
        compose.waitForIdle()
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Plays Alpha from Library's song list and opens NowPlaying from the mini player. */
    private fun playAlphaAndOpenNowPlaying() {
        click("Alpha")
        host.runUntil { player.isPlaying.value }
        // The mini player's disc, drawn after the screen's own covers.
        compose.onAllNodesWithContentDescription("专辑封面").onLast().performClick()
        app.waitFor("播放队列")
    }

    private fun titles() = player.playlist.value.map { it.title }

    @Test fun libraryPlaysOpensDetailsAndAddsSelectedSongsToANewPlaylist() {
        click("Alpha")
        host.runUntil { player.isPlaying.value }
        // Playing Alpha from the song list queues the whole list in order.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles())

        click("Albums")
        click("AlbumB")
        app.waitFor("播放全部")
        assertTrue(shown("Gamma") && !shown("Alpha"))
        click("播放全部")
        host.runUntil { player.currentSong.value?.title == "Gamma" }
        // Play all on an album replaces the queue with that album's songs alone.
        assertEquals(listOf("Gamma"), titles())
        click("Back")
        click("Artists")
        // Without artist tags, all three songs fall under one artist, so single() holds and that
        // artist's page lists every song.
        click(vm.artists.value.single().name)
        app.waitFor("Beta")
        assertTrue(shown("Alpha") && shown("Gamma"))
        click("Beta")
        host.runUntil { player.currentSong.value?.title == "Beta" }
        click("Back")

        click("Songs")
        click("Create Playlist")
        app.type("歌单名称", "Road")
        click("创建")
        click("Multi-select")
        click("Alpha")
        click("Gamma")
        click("添加到歌单")
        click("Road")
        // singleOrNull gives null when no playlist, or more than one, is named "Road", so the wait
        // goes on; the titles are sorted so only the set of songs is compared.
        compose.waitUntil(10_000) {
            runBlocking { vm.allPlaylists.first() }.singleOrNull { it.name == "Road" }
                ?.let { road -> runBlocking { vm.getSongsInPlaylist(road.id).first() }.map { it.title }.sorted() == listOf("Alpha", "Gamma") } == true
        }
    }

    @Test fun theMiniPlayersDiscTurnsWhilePlayingAndStandsStillWhenPaused() {
        // Compose runs an infinite animation in a test only while the test drives its clock.
        compose.waitForIdle()
        // With autoAdvance off, the clock moves only through advanceTimeBy.
        compose.mainClock.autoAdvance = false
        // The node is clicked directly, not through the driver's click, which would also scroll
        // and wait for idle.
        app.node("Alpha").performClick()
        host.runUntil { player.isPlaying.value }
        // The angle the disc is turned by (its rotate modifier's rotationZ) a second later.
        fun discAngleASecondLater(): Float {
            compose.mainClock.advanceTimeBy(1000)
            // This takes the largest rotationZ among the inspectable modifiers on the disc's
            // parent layout, counting 0 for any modifier that does not declare one.
            return compose.onAllNodesWithContentDescription("专辑封面").onLast().fetchSemanticsNode().layoutInfo.parentInfo!!.getModifierInfo()
                .maxOf { ((it.modifier as? InspectableValue)?.inspectableElements?.firstOrNull { e -> e.name == "rotationZ" }?.value as? Float) ?: 0f }
        }
        // Each call advances the clock by a second, so the two readings are a second apart: they
        // differ while playing and are equal once paused.
        assertNotEquals(discAngleASecondLater(), discAngleASecondLater())
        player.pause()
        host.runUntil { !player.isPlaying.value }
        assertEquals(discAngleASecondLater(), discAngleASecondLater())
    }

    @Test fun anArtistsPageShowsEveryAlbumHoldingTheirSongs() {
        listOf("AlbumA/Alpha" to "Ann", "AlbumA/Beta" to "Bob", "AlbumB/Gamma" to "Ann").forEach { (name, artist) ->
            ShadowMediaMetadataRetriever.addMetadata(File(context.filesDir, "music/$name.wav").absolutePath, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
        }
        click("Scan music")
        host.runUntil(60_000) { vm.artists.value.size == 2 }
        click("Artists")
        click("Bob")
        app.waitFor("Beta")
        // AlbumA is credited to Ann, its first song's artist, and still holds Bob's song.
        assertTrue(shown("AlbumA") && !shown("AlbumB"))
    }

    @Test fun searchShowsTheMatchesAndATapPlays() {
        app.openTab("Search")
        // The lower-case query still finds Gamma and not Alpha.
        compose.onNode(hasSetTextAction()).performTextInput("gam")
        host.runUntil { vm.searchResults.value.isNotEmpty() }
        assertTrue(shown("Gamma") && !shown("Alpha"))
        click("Gamma")
        host.runUntil { player.isPlaying.value }
        assertEquals("Gamma", player.currentSong.value?.title)
    }

    @Test fun queuePlaysAtIndexRemovesAndClears() {
        playAlphaAndOpenNowPlaying()
        click("播放队列")
        // Tapping a queue row plays at that index; the remove control is found by the text or
        // description "移除 Alpha".
        click("Gamma")
        host.runUntil { player.currentSong.value?.title == "Gamma" }
        click("移除 Alpha")
        // Removing Alpha leaves the other two songs in their order.
        assertEquals(listOf("Beta", "Gamma"), titles())
        click("清空")
        assertTrue(player.playlist.value.isEmpty() && shown("播放队列为空"))
    }

    @Test fun nowPlayingControlsThePlayerAndFollowsTheLyrics() {
        playAlphaAndOpenNowPlaying()
        assertTrue(shown("Alpha"))
        click("暂停")
        host.runUntil { !player.isPlaying.value }
        click("播放")
        host.runUntil { player.isPlaying.value }
        click("下一首")
        host.runUntil { player.currentSong.value?.title == "Beta" }
        click("上一首")
        host.runUntil { player.currentSong.value?.title == "Alpha" }
        // The labels name the current off states; after the taps, shuffle is on and a node for
        // list repeat must exist, since node throws when nothing matches.
        click("随机播放：关")
        click("循环：关")
        assertTrue(player.shuffleMode.value)
        app.node("列表循环")

        // The lyric line follows the position; a double tap seeks to a line; the offset moves them.
        click("Lyrics")
        // Playing from the start, the index reaches 1 once the position passes the one-second
        // line; a double tap on the third line seeks to its two-second time.
        host.runUntil { vm.currentLyricIndex.value == 1 }
        compose.onNodeWithText("第三行").performTouchInput { doubleClick() }
        host.runUntil { player.currentPosition.value >= 2000 && vm.currentLyricIndex.value == 2 }
        // "+0.5s" sets a 500 ms offset; tapping the control that then shows "偏移 +0.5s" returns the
        // offset to 0.
        click("+0.5s")
        host.runUntil { vm.lyricOffset.value == 500L }
        click("偏移 +0.5s")
        host.runUntil { vm.lyricOffset.value == 0L }

        click("歌词设置")
        click("靠左")
        // One tap on the blur switch turns it off, so the test expects blur to start on.
        click("模糊效果")
        click("完成")
        assertEquals("left", vm.lyricsAlignment.value)
        assertFalse(vm.lyricsBlurEnabled.value)

        // The leading space narrows the substring match to the button's own label.
        click(" 1.00x")
        click("恢复默认")
        click("完成")
        click(" 定时")
        click("15 分钟")
        assertTrue(vm.isTimerActive.value)
        // Fifteen minutes is 900,000 ms, and it is checked right after the tap.
        assertEquals(15 * 60_000L, vm.timerRemainingMs.value)
    }

    @Test fun equalizerSwitchesAndAppliesAPreset() {
        playAlphaAndOpenNowPlaying()
        click("音效")
        click("全部音效设置")
        click("均衡器")
        assertTrue(vm.eqEnabled.value)
        click("摇滚")
        // The rock preset is index 2, with band levels 500, 300, -100, 300 and 500.
        assertEquals(2, vm.eqPreset.value)
        assertEquals(listOf(500, 300, -100, 300, 500), vm.getEqBands().map { it.level })
        click("环绕声")
        assertTrue(vm.virtualizerEnabled.value)
    }

    @Test fun floatingLyricsAskForThePermissionThenTurnOnAndLock() {
        click("Set")
        click("桌面歌词")
        // Without overlay permission, the tap opens the system's overlay-permission screen and
        // leaves the setting off.
        ShadowSettings.setCanDrawOverlays(false)
        click("显示桌面歌词")
        val application = shadowOf(context as Application)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, application.nextStartedActivity.action)
        assertFalse(vm.floatingLyricsEnabled.value)

        ShadowSettings.setCanDrawOverlays(true)
        click("显示桌面歌词")
        assertTrue(vm.floatingLyricsEnabled.value)
        // Robolectric records started services without running them, so the intent is taken from
        // the started-service queue and the service is built by hand; first throws if no intent
        // targets FloatingLyricsService.
        val started = generateSequence { application.nextStartedService }.first { it.component?.className == FloatingLyricsService::class.java.name }
        // The overlay hides while the app is in front and shows once it goes to the background.
        val service = Robolectric.buildService(FloatingLyricsService::class.java, started).create().startCommand(0, 1)
        host.idle(100)
        // The overlay is the window-manager view that holds the lyrics text view.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views.single { it.findViewById<View>(com.pelnotra.app.R.id.lyrics_text) != null }
        assertEquals(View.GONE, overlay.visibility)
        // Moving the activity to CREATED sends the app to the background; the overlay shows after
        // a second of idling and hides again once the activity resumes.
        app.scenario.moveToState(Lifecycle.State.CREATED)
        host.idle(1000)
        assertEquals(View.VISIBLE, overlay.visibility)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        host.idle(100)
        assertEquals(View.GONE, overlay.visibility)
        click("锁定位置（点击穿透）")
        click("双行显示")
        click("重置位置")
        assertTrue(vm.floatingLyricsLocked.value)
        assertTrue(vm.floatingLyricsDoubleLine.value)
        // Resetting the position sets its Y to 100.
        assertEquals(100, vm.floatingLyricsPositionY.value)
        click("显示桌面歌词")
        assertFalse(vm.floatingLyricsEnabled.value)
        // The test itself destroys the service it built by hand.
        service.destroy()
    }
}
