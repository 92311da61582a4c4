/*
 * Drives MainActivity's WebDAV screens against an RcloneWebDav server that serves a temporary
 * folder. The folder holds one top-level folder with a subfolder and one generated WAV file. start
 * builds that tree, starts the server, and enables WebDAV before the driver launches the activity.
 * It then opens the WebDAV tab on its empty state, and stop closes the driver before the server.
 * addConfig fills the connection dialog but neither tests nor saves it, so each test picks the
 * next step itself.
 */
package com.pelnotra.app.ui.screens

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.remote.RcloneWebDav
import com.pelnotra.stubs.Media
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 12: the WebDAV screens through MainActivity, against rclone's WebDAV server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class WebDavScreensTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var rclone: RcloneWebDav
    private lateinit var app: MainActivityDriver

    @Before fun start() {
        val root = tmp.newFolder("share")
        // The tree is /Night Ferry, containing the Spring folder and b tone.wav, which the browser
        // test walks through.
        File(root, "Night Ferry/Spring").mkdirs()
        File(root, "Night Ferry/b tone.wav").writeBytes(Media.wav(440.0))
        rclone = RcloneWebDav(root, "reader", "pa55word")
        // WebDAV is enabled before MainActivityDriver starts the activity, so the WebDAV tab
        // exists when start clicks it.
        AppPreferences(ApplicationProvider.getApplicationContext<Context>()).setWebDavEnabled(true)
        app = MainActivityDriver(compose)
        app.click("WebDAV")
        app.waitFor("暂无 WebDAV 连接")
    }

    @After fun stop() {
        app.close()
        rclone.stop()
    }

    /**
     * The default is the server's real password. Passing another one produces a failing connection
     * test.
     */
    private fun addConfig(password: String = rclone.password) {
        app.click("添加 WebDAV 连接")
        app.type("名称", "nas")
        app.type("服务器地址", rclone.url)
        // The server URL alone is not enough: the username is still empty, so save stays off.
        app.node("保存").assertIsNotEnabled()
        app.type("用户名", rclone.user)
        app.type("密码", password)
    }

    @Test fun newConfigIsTestedSavedAndListed() {
        addConfig()
        app.click("测试连接")
        app.waitFor("连接成功！")
        app.click("保存")
        app.waitFor(rclone.url)
        assertEquals(listOf("nas"), app.viewModel.webDavConfigs.value.map { it.name })
    }

    @Test fun wrongPasswordFailsTheTest() {
        addConfig(password = "nope")
        app.click("测试连接")
        app.waitFor("连接失败，请检查配置")
    }

    @Test fun configIsTestedDisabledEditedAndDeletedAfterConfirmation() {
        addConfig()
        app.click("保存")
        app.waitFor(rclone.url)
        // Tests the saved connection from its row in the list, not from the dialog.
        app.click("测试")
        app.waitFor("连接成功！")
        // The enable switch is the only toggleable node on screen, and the wait confirms the
        // stored config is disabled.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { !app.viewModel.webDavConfigs.value.single().isEnabled }

        app.click("编辑")
        app.type("名称", "home")
        app.click("保存")
        app.waitFor("home")

        app.click("删除")
        app.waitFor("删除连接")
        // Both the row action and the confirmation dialog's button read 删除. The last node is the
        // dialog's button.
        compose.onAllNodesWithText("删除").onLast().performClick()
        app.waitFor("暂无 WebDAV 连接")
        assertTrue(app.viewModel.webDavConfigs.value.isEmpty())
    }

    @Test fun browserOpensFoldersGoesUpAndScans() {
        addConfig()
        app.click("保存")
        app.click("浏览")
        app.waitFor("Night Ferry")
        app.click("Night Ferry")
        app.waitFor("b tone.wav")
        app.waitFor("Spring")
        // Opening a folder sets the current path to the folder's path from the root.
        assertEquals("/Night Ferry", app.viewModel.webDavCurrentPath.value)
        // The .. entry goes up one level, back to the root.
        app.click("..")
        app.waitGone("b tone.wav")
        assertEquals("/", app.viewModel.webDavCurrentPath.value)

        // The scan runs, but WebDavSong's audio extensions are blanked, so no file counts as
        // music and nothing can be played from the scan.
        app.click("扫描音乐")
        compose.waitUntil(20_000) { !app.viewModel.webDavScanning.value }
        assertTrue(app.viewModel.webDavSongs.value.isEmpty())
        assertFalse(app.viewModel.currentPlayingWebDavSong.value != null)
    }
}
