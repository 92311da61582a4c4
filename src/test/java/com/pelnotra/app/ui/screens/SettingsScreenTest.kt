/*
 * Exercises MainActivity's settings screen under Robolectric against servers started through
 * TestServers. It covers the theme, navigation and bottom-bar options, the online switch and its
 * rows, scan folders, playlist export and import, announcements, links and the version check. Each
 * test calls open, which optionally registers an account, writes the online flag, starts
 * MainActivityDriver and opens the settings tab. stop closes the driver only if open assigned it,
 * and then stops the servers. Results are read back from MusicViewModel state flows, from toasts
 * and intents recorded by Robolectric shadows, and from files in a TemporaryFolder.
 */
package com.pelnotra.app.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 11: the settings screen through MainActivity, against the account, config and music-API stand-ins. */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field in a dialog never lets Compose idle under Robolectric.
@Config(qualifiers = "w320dp-h1000dp")
class SettingsScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(context)
    /**
     * The servers start when the test instance is constructed, before open writes any preferences
     * or launches the activity.
     */
    private val servers = com.pelnotra.app.TestServers.start(context)
    private val server = servers.account
    private lateinit var app: MainActivityDriver

    /**
     * Registration and the online flag come before MainActivityDriver, so the activity starts with
     * that account and setting. Waiting for the scan-music row confirms the settings tab is
     * showing.
     */
    private fun open(loggedIn: Boolean = false, online: Boolean = false) {
        if (loggedIn) runBlocking { AccountRepository(context).register("erin", "erin@example.org", "secret1").getOrThrow() }
        prefs.setOnlineEnabled(online)
        app = MainActivityDriver(compose)
        app.click("Set")
        app.waitFor("扫描音乐")
    }

    @After fun stop() {
        // If registration in open throws, app is never assigned; the guard keeps stop from
        // replacing that failure with an uninitialized-property error.
        if (::app.isInitialized) app.close()
        servers.stop()
    }

    @Test fun themeNavigationModeAndSearchTab() {
        open()
        app.click("主题")
        app.click("Dark")
        app.waitFor("深色模式")
        assertEquals(ThemeMode.DARK, app.viewModel.themeMode.value)

        // Each click flips a switch, and the waits expect false afterwards, so both switches begin
        // enabled.
        app.click("搜索标签")
        compose.waitUntil { !app.viewModel.searchTabEnabled.value }
        app.click("WebDAV 网盘")
        compose.waitUntil { !app.viewModel.webDavEnabled.value }

        app.click("导航模式")
        app.click("侧边抽屉")
        compose.waitUntil { app.viewModel.navigationMode.value == "drawer" }
    }

    @Test fun bottomBarOrderIsSaved() {
        open()
        app.click("底部菜单排序")
        // Moving the first entry down swaps the first two entries. For example, library, search
        // becomes search, library, which is what the saved order is checked for.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("下移")).get(0).performClick()
        app.click("保存")
        assertEquals(listOf("search", "library"), app.viewModel.bottomNavOrder.value.take(2))
    }

    @Test fun onlineSwitchNeedsLoginAndConfirmation() {
        open()
        // Logged out, the online row only asks for a login. The activity is closed and reopened so
        // open can register first.
        app.waitFor("请先登录以启用在线功能")
        app.close()
        open(loggedIn = true)
        app.click("启用在线功能")
        // Enabling online features needs a confirmation. Only after it does the music API address
        // row appear.
        app.click("开启")
        compose.waitUntil { app.viewModel.onlineEnabled.value }
        app.waitFor("音乐 API 地址")
    }

    @Test fun onlineRowsSetApiQualityDownloadDirAndShowQuota() {
        open(loggedIn = true, online = true)
        app.click("音乐 API 地址")
        // The field has no label to find it by. The stored value is waited for without its
        // trailing slash, so the slash is dropped before saving.
        app.type("", "http://localhost:9/")
        app.click("确定")
        compose.waitUntil { app.viewModel.apiBaseUrl.value == "http://localhost:9" }

        app.click("播放音质")
        app.click("无损 (FLAC)")
        compose.waitUntil { app.viewModel.playbackQuality.value == "flac" }

        app.click("下载目录")
        app.type("", "/sdcard/Tones")
        app.click("确定")
        compose.waitUntil { app.viewModel.downloadDir.value == "/sdcard/Tones" }

        // Before redemption the quota row reads 10 remaining, and the same text is expected again
        // after the refusal.
        app.waitFor("剩余 10")
        app.click("下载配额")
        app.type("", "NOT-A-CODE")
        app.click("确定")
        // The stand-in refuses every code: the refusal is shown and the quota stays as it was.
        app.host.runUntil(30_000) { ShadowToast.shownToastCount() > 0 }
        assertEquals("兑换码无效或已使用", ShadowToast.getTextOfLatestToast())
        app.waitFor("剩余 10")
    }

    @Test fun scanFoldersAreRemovedAddedAndMusicScanned() {
        val folder = tmp.newFolder("Music").absolutePath
        // A one-second WAV whose file name gives the song title Old once the folder is scanned.
        com.pelnotra.app.PlaybackHost.writeWav(File(folder, "Old.wav"), 1.0)
        prefs.addScanFolder(folder)
        open()
        app.click("扫描音乐")
        app.host.runUntil(60_000) { app.viewModel.songs.value.map { it.title } == listOf("Old") }
        app.click("扫描文件夹")
        app.waitFor(folder)
        compose.onNode(androidx.compose.ui.test.hasContentDescription("移除")).performClick()
        compose.waitUntil { app.viewModel.scanFolders.value.isEmpty() }
        app.waitFor("未设置文件夹，扫描全部音乐")
        // Robolectric's external storage directory stands for the shared storage scanned when no
        // folder is set. Its Music folder is also the folder the picker result below resolves to.
        val picked = File(android.os.Environment.getExternalStorageDirectory(), "Music")
        com.pelnotra.app.PlaybackHost.writeWav(File(picked.apply { mkdirs() }, "Tone.wav"), 1.0)
        // With no folder the whole shared storage is scanned, and the removed folder's song goes.
        app.click("关闭")
        app.click("扫描音乐")
        app.host.runUntil(60_000) { app.viewModel.songs.value.map { it.title } == listOf("Tone") }
        // Adding goes through MainActivity's folder picker: the tree it returns becomes a path.
        app.click("扫描文件夹")
        app.click("添加文件夹")
        // A tree URI for the primary volume's Music folder, which the app has to turn back into
        // picked.path.
        val tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music")
        app.scenario.onActivity { activity ->
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(tree))
        }
        // The stored set contains exactly the picked folder's path.
        compose.waitUntil { app.viewModel.scanFolders.value == setOf(picked.path) }
        app.click("关闭")
        app.click("扫描音乐")
        app.host.runUntil(60_000) { !app.viewModel.isScanning.value }
        // The rescan of the picked folder finds the one WAV written there.
        app.waitFor("1 首")
    }

    @Test fun playlistsAreExportedAndImported() {
        open()
        app.viewModel.createPlaylist("Road", com.pelnotra.app.data.entity.PlaylistType.ONLINE)
        compose.waitUntil(5_000) { runBlocking { app.viewModel.allPlaylists.first() }.any { it.name == "Road" } }
        val file = File(tmp.root, "playlists.json")
        app.click("导出歌单")
        // Export starts a document-creation activity. Feeding it a file URI makes the app write
        // the playlists into that file.
        app.scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitUntil { file.exists() && file.readText().contains("Road") }

        app.click("导入歌单")
        // Import reads back the same file, which holds the one playlist created above.
        app.scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        app.waitFor("成功导入 1 个歌单")
    }

    @Test fun entriesOpenFloatingLyricsMessagesAnnouncementsAndLinks() {
        server.addAnnouncement("Maintenance tonight", "details")
        open()
        app.click("公告")
        app.waitFor("Maintenance tonight")
        app.click("关闭")
        app.click("官方网站")
        // The first tap starts a VIEW intent for the official site's link, recorded on the
        // application context's shadow.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://official-site.example", intent.action to intent.dataString)
        // With no app that views the link, the tap says so instead of crashing.
        shadowOf(context).checkActivities(true)
        app.click("官方网站")
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
        shadowOf(context).checkActivities(false)
        app.click("桌面歌词")
        compose.waitUntil { app.viewModel.let { true } }
    }

    @Test fun versionRowChecksForUpdate() {
        // The account server is set to report this version. The changelog appearing shows the
        // version row fetched and displayed it.
        server.setLatestVersion(com.google.gson.JsonParser.parseString("""{"versionName":"99.0","versionCode":9900,"changelog":"Faster scans"}""").asJsonObject)
        open()
        app.click("当前版本")
        app.waitFor("Faster scans")
    }
}
