/*
 * Robolectric tests of the Navidrome server list, editor and browser, driven through
 * MainActivityDriver against a SubsonicServer that accepts one user and password. Before each
 * test, WebDAV is enabled in preferences, the activity is launched and the empty Navidrome list is
 * opened. addServer fills the add dialog and leaves it open, so the test can test the connection
 * or save. Results are read from the view model's configs and from the player's current online
 * song.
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
import com.pelnotra.stubs.SubsonicServer
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 12: the Navidrome screens through MainActivity, against the Subsonic stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class NavidromeScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * These are the credentials the server accepts, and addServer's default password matches them.
     */
    private val server = SubsonicServer(user = "demo", password = "s3cret").apply { start() }
    private lateinit var app: MainActivityDriver

    @Before fun start() {
        AppPreferences(ApplicationProvider.getApplicationContext<Context>()).setWebDavEnabled(true)
        app = MainActivityDriver(compose)
        app.click("WebDAV")
        app.click("Navidrome")
        app.waitFor("暂无 Navidrome 服务器")
    }

    @After fun stop() {
        app.close()
        server.stop()
    }

    private fun addServer(password: String = "s3cret") {
        compose.onNode(androidx.compose.ui.test.hasContentDescription("添加服务器")).performClick()
        app.type("名称", "home")
        app.type("服务器地址", server.url)
        // With only a name and an address filled in, saving must still be disabled.
        app.node("保存").assertIsNotEnabled()
        app.type("用户名", "demo")
        app.type("密码", password)
    }

    @Test fun serverIsTestedSavedToggledAndDeleted() {
        addServer(password = "wrong")
        app.click("测试连接")
        app.waitFor("连接失败，请检查配置")
        // A server with a failing password is still saved.
        app.click("保存")
        // The saved server's password is edited: the test and the stored server both use the new one.
        app.click("编辑")
        app.waitFor("编辑 Navidrome")
        app.type("密码", "s3cret")
        app.click("测试连接")
        app.waitFor("连接成功！")
        app.click("保存")
        app.waitFor(server.url)
        // single() also checks that editing did not add a second config.
        compose.waitUntil(10_000) { kotlinx.coroutines.runBlocking { app.viewModel.navidromeConfigs.first() }.single().password == "s3cret" }
        // onNode needs exactly one toggleable node: the saved server's enable switch.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { kotlinx.coroutines.runBlocking { app.viewModel.navidromeConfigs.first() }.single().isEnabled.not() }
        app.click("删除")
        app.waitFor("暂无 Navidrome 服务器")
    }

    @Test fun browserPlaysRandomSongsAndOpensAlbums() {
        addServer()
        app.click("保存")
        app.click("浏览")
        app.waitFor("Tone")
        val vm = app.viewModel
        // The random songs come from the server, so the first one's title is read from the view
        // model before it is tapped.
        val first = vm.navidromeRandomSongs.value.first()
        app.click(first.title)
        compose.waitUntil(20_000) { vm.playerController.currentOnlineSong.value?.name == first.title }

        app.click("艺术家")
        app.waitFor("Sine Quartet")
        app.click("Sine Quartet")
        app.waitFor("First Light")
        app.click("First Light")
        app.waitFor("播放全部")
        app.waitFor("Evening Tone")
        app.click("播放全部")
        // Play all is expected to start on "Morning Tone".
        compose.waitUntil(20_000) { vm.playerController.currentOnlineSong.value?.name == "Morning Tone" }
    }

    @Test fun playlistTabPlaysAPlaylist() {
        addServer()
        app.click("保存")
        app.click("浏览")
        app.click("播放列表")
        app.click("Long tones")
        compose.waitUntil(20_000) { app.viewModel.playerController.currentOnlineSong.value != null }
        // Only a non-empty song name is required, not a particular song.
        assertFalse(app.viewModel.playerController.currentOnlineSong.value!!.name.isEmpty())
    }
}
