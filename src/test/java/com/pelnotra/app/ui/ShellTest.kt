/*
 * Robolectric tests of MainActivity's shell in a 400x800dp window: which navigation it shows and
 * the dialogs it opens at start. Each test starts fresh test servers and a playback host. launch
 * writes the account server's URL and a navigation mode into preferences, then starts the
 * activity; admin can first post JSON that seeds the server with a poll or an update. Tests that
 * launch twice run the first launch inside use, so it closes before the second launch checks that
 * a confirmed announcement or an ignored update stays away.
 */
package com.pelnotra.app.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.TestServers
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The shell as MainActivity starts it: the bar or the drawer, and the dialogs at start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ShellTest {
    /**
     * An empty rule is used because ActivityScenario starts the activity; the rule only finds and
     * drives the composition that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var servers: TestServers
    private val server get() = servers.account
    private lateinit var host: PlaybackHost
    /**
     * Every launched scenario is kept so that stop can close it, including the second launch in
     * the tests that launch twice.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun start() {
        servers = TestServers.start(context)
        host = PlaybackHost.start()
    }

    /**
     * The activities are closed before the playback host and the servers they use are stopped.
     */
    @After fun stop() {
        scenarios.forEach { it.close() }
        host.stop()
        servers.stop()
    }

    // The bar's items are the selectable nodes at the bottom (Playlists is also a tab on its screen)
    private fun barItem(label: String) = compose.onAllNodes(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).onLast()

    /**
     * Preferences are written before ActivityScenario.launch so the activity starts with this
     * server URL and mode; the default "bottom" gives the bar.
     */
    private fun launch(navigationMode: String = "bottom"): ActivityScenario<MainActivity> {
        AppPreferences(context).apply {
            setBackendServerUrl(server.url)
            setNavigationMode(navigationMode)
        }
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    /**
     * Posts the JSON body and fails the test unless the reply status is 2xx; use closes the
     * response.
     */
    private fun admin(path: String, json: String) = OkHttpClient().newCall(
        Request.Builder().url(server.url + path).post(json.toRequestBody()).build()
    ).execute().use { assertTrue(it.isSuccessful) }

    /**
     * Polls for up to 10 seconds until some node matches; waitUntil throws if the time runs out.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsOnLibraryAndEachBarItemOpensItsRoute() {
        launch()
        barItem("Library").assertIsSelected()
        // Library comes last, so the loop checks that every other item is selected once clicked
        // and then ends back on the start route.
        for (item in listOf("Search", "Playlists", "WebDAV", "Set", "Library")) {
            barItem(item).performClick()
            compose.waitForIdle()
            barItem(item).assertIsSelected()
        }
    }

    @Test fun drawerModeShowsTheDrawerInsteadOfTheBar() {
        launch("drawer")
        compose.waitForIdle()
        // No selectable "Library" node means there is no bottom bar; the drawer's items carry the
        // Chinese labels below.
        compose.onAllNodes(hasText("Library") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).assertCountEquals(0)
        for (item in listOf("搜索", "歌单", "连接", "设置", "资料库")) {
            // The menu button is matched by either description, and the drawer is opened anew
            // before each item.
            compose.onNode(hasContentDescription("Open Menu") or hasContentDescription("菜单")).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(item).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(item).assertIsSelected()
        }
    }

    @Test fun latestAnnouncementShowsUntilConfirmed() {
        server.addAnnouncement("新版公告", "欢迎使用")
        launch().use {
            waitFor(hasText("新版公告"))
            compose.onNodeWithText("我知道了").performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText("新版公告").assertCountEquals(0)
        }
        // The second launch idles twice with a one-second sleep between, which gives a fetched
        // announcement time to appear before the check that the confirmed one does not.
        launch()
        compose.waitForIdle()
        Thread.sleep(1000)
        compose.waitForIdle()
        compose.onAllNodesWithText("新版公告").assertCountEquals(0)
    }

    @Test fun activePollIsVotedOn() {
        AppPreferences(context).setBackendServerUrl(server.url)
        // The account is registered through the repository before launch, against the same server
        // URL.
        runBlocking { AccountRepository(context).register("alice", "alice@example.org", "secret1").getOrThrow() }
        admin("/admin/polls", """{"title":"最喜欢的功能","options":["歌词","均衡器"],"isMultipleChoice":false}""")
        launch()
        waitFor(hasText("最喜欢的功能"))
        compose.onNodeWithText("均衡器").performClick()
        compose.onNodeWithText("提交投票").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("最喜欢的功能").fetchSemanticsNodes().isEmpty() }
        assertTrue(AppPreferences(context).hasVotedPoll(1))
    }

    @Test fun anUpdateLinkThatNoAppOpensSaysSo() {
        admin("/admin/update", """{"versionName":"9.9.9","versionCode":999999,"changelog":"更快","downloadUrl":"https://downloads.example/app.apk"}""")
        launch().use {
            waitFor(hasText("发现新版本 9.9.9"))
            // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
            // activity resolves a started intent, so the download link fails here; the setting is
            // switched back off afterwards.
            shadowOf(context as android.app.Application).checkActivities(true)
            compose.onNodeWithText("下载更新").performClick()
            compose.waitForIdle()
            assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
            shadowOf(context as android.app.Application).checkActivities(false)
        }
    }

    @Test fun availableUpdateShowsAndAnIgnoredVersionDoesNotComeBack() {
        // This update has no downloadUrl; only the ignore path is exercised.
        admin("/admin/update", """{"versionName":"9.9.9","versionCode":999999,"changelog":"更快"}""")
        launch().use {
            waitFor(hasText("发现新版本 9.9.9"))
            compose.onNodeWithText("忽略此版本").performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText("发现新版本 9.9.9").assertCountEquals(0)
        }
        launch()
        compose.waitForIdle()
        Thread.sleep(1000)
        compose.waitForIdle()
        compose.onAllNodesWithText("发现新版本 9.9.9").assertCountEquals(0)
    }
}
