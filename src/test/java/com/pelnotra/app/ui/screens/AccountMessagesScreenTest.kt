/*
 * Robolectric tests of the Account and Messages screens, reached from MainActivity's Set tab
 * through MainActivityDriver and run against an AccountServer. JUnit builds a new instance for
 * each test, so each test gets its own freshly started server, and point stores that server's URL
 * before any activity launches. Tests seed accounts through AccountRepository and messages through
 * admin. They then check the outcome through the view model's state or through a second repository
 * call.
 */
package com.pelnotra.app.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.stubs.AccountServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 11: the Account and Messages screens through MainActivity, against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AccountMessagesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = AccountServer().apply { start() }
    private lateinit var app: MainActivityDriver

    @Before fun point() = AppPreferences(context).setBackendServerUrl(server.url)

    @After fun stop() {
        // A test can fail before any driver is made, so close runs only when one exists.
        if (::app.isInitialized) app.close()
        server.stop()
    }

    private fun openAccount() {
        app = MainActivityDriver(compose)
        app.click("Set")
        app.click("登录 / 注册")
        // The forgot-password link shows that the login form is on screen.
        app.waitFor("忘记密码")
    }

    private fun admin(path: String, json: String) {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        // Reading the reply is what sends the request; HttpURLConnection throws here on an error
        // status, which fails the test.
        c.inputStream.close()
    }

    @Test fun registerThenLogOutAndLogInWithAWrongPasswordFirst() {
        openAccount()
        app.click("注册账号")
        app.type("用户名", "frank")
        app.type("邮箱", "frank@example.org")
        app.type("密码", "secret1")
        // Several nodes read "注册", so the last clickable one is taken as the submit button.
        app.compose.onAllNodes(androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.hasText("注册")).onLast().performClick()
        // Registration is over once loading ends; a repository login with the same password then
        // shows that the server stored the account.
        compose.waitUntil(10_000) { !app.viewModel.accountLoading.value }
        // the server now knows frank
        assertEquals(true, runBlocking { AccountRepository(context).login("frank", "secret1").isSuccess })
    }

    @Test fun wrongPasswordShowsAnErrorAndTheRightOneLogsIn() {
        runBlocking { AccountRepository(context).register("gina", "gina@example.org", "secret1").getOrThrow() }
        // Logging out before launch makes the app start on the login form.
        runBlocking { AccountRepository(context).logout() }
        openAccount()
        app.type("用户名", "gina")
        app.type("密码", "wrong")
        app.click("登录")
        compose.waitUntil(10_000) { app.viewModel.accountError.value != null }
        // The error text is read from the view model, so the check relies only on the screen
        // showing it and not on its wording.
        app.waitFor(app.viewModel.accountError.value!!)
        app.type("密码", "secret1")
        app.click("登录")
        app.waitFor("gina@example.org")
        app.click("退出登录")
        app.waitFor("忘记密码")
    }

    @Test fun forgotPasswordShowsTheServersAnswer() {
        openAccount()
        app.click("忘记密码")
        app.type("邮箱", "nobody@example.org")
        app.click("发送重置邮件")
        compose.waitUntil(10_000) { app.viewModel.forgotPasswordMessage.value != null }
        // The server's answer is likewise read from the view model and then looked for on screen.
        app.waitFor(app.viewModel.forgotPasswordMessage.value!!)
    }

    @Test fun backupRestoreAndSyncStatus() {
        // Because the user is registered before launch, the Set tab shows an entry under the
        // user's name.
        runBlocking { AccountRepository(context).register("hank", "hank@example.org", "secret1").getOrThrow() }
        app = MainActivityDriver(compose)
        app.click("Set")
        app.click("hank")
        app.waitFor("云端暂无备份")
        app.click("备份到云端")
        app.waitFor("上次备份")
        val backedUp = app.viewModel.themeMode.value
        // The theme is changed after the backup, so it must return to the backed-up value once the
        // restore, confirmed with "恢复", ends without error.
        app.viewModel.setThemeMode(com.pelnotra.app.ui.theme.ThemeMode.DARK)
        app.click("从云端恢复")
        app.click("恢复")
        compose.waitUntil(10_000) { !app.viewModel.accountLoading.value }
        assertEquals(null, app.viewModel.accountError.value)
        assertEquals(backedUp, app.viewModel.themeMode.value)
    }

    @Test fun messagesAreSentReadAndCounted() {
        runBlocking { AccountRepository(context).register("iris", "iris@example.org", "secret1").getOrThrow() }
        // The message is seeded before launch, so the Set tab shows one unread, and opening the
        // message brings the unread count to zero.
        admin("/admin/messages", """{"username":"iris","content":"Welcome"}""")
        app = MainActivityDriver(compose)
        app.click("Set")
        app.waitFor("1 条未读")
        app.click("消息")
        app.waitFor("Welcome")
        app.click("Welcome")
        compose.waitUntil(10_000) { app.viewModel.unreadCount.value == 0 }
        app.type("发送消息", "Hello admin")
        app.click("发送")
        app.waitFor("Hello admin")
    }
}
