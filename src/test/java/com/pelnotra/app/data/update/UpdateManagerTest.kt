/*
 * Checks UpdateManager's update check against a local AccountServer. The server's URL is stored as
 * the backend server URL in AppPreferences as soon as the test instance starts it. publish() sets
 * the latest version the server reports, with a download link on the same server. The tests cover
 * an offer that disappears once ignored, an equal version reported as no update, and errors from a
 * wrong path and from a wrong address.
 */
package com.pelnotra.app.data.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.stubs.AccountServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every UpdateManager built in this test reads the URL stored here.
     */
    private val account = AccountServer().apply { start() }.also { AppPreferences(context).setBackendServerUrl(it.url) }

    @After fun stop() = account.stop()

    private fun publish(name: String, code: Int) = account.setLatestVersion(JsonObject().apply {
        addProperty("versionName", name)
        addProperty("versionCode", code)
        addProperty("downloadUrl", "${account.url}/app.apk")
    })

    @Test fun newerVersionIsOfferedUntilIgnored() = runBlocking {
        publish("1.1.0", 2)
        val manager = UpdateManager(context)
        // The running app reports 1.0.0, so 1.1.0 with code 2 is newer.
        assertEquals("1.0.0", manager.currentVersion.value)
        val offered = manager.checkForUpdate() as UpdateCheckResult.UpdateAvailable
        assertEquals("1.1.0", offered.versionInfo.versionName)

        manager.ignoreVersion(offered.versionInfo)
        // A fresh manager still reports no update, so the ignored version must be kept in
        // preferences, not only in the first manager's memory.
        assertEquals(UpdateCheckResult.NoUpdate("1.0.0"), UpdateManager(context).checkForUpdate())
    }

    @Test fun sameVersionIsNoUpdateAndFailuresAreErrors() = runBlocking {
        val manager = UpdateManager(context)
        // Before anything is published, the check gives NoUpdate, not an Error.
        assertEquals(UpdateCheckResult.NoUpdate("1.0.0"), manager.checkForUpdate())
        publish("1.0.0", 1)
        assertEquals(UpdateCheckResult.NoUpdate("1.0.0"), manager.checkForUpdate())
        AppPreferences(context).setBackendServerUrl("${account.url}/missing")
        // The message carries the method and the full request path. This shows that the manager
        // appends /api/update/latest to the stored URL and reports a 404 as this Error.
        assertEquals(UpdateCheckResult.Error("Not found: GET /missing/api/update/latest"), manager.checkForUpdate())
        AppPreferences(context).setBackendServerUrl("http://127.0.0.1:1")
        assertTrue(manager.checkForUpdate() is UpdateCheckResult.Error)
    }
}
