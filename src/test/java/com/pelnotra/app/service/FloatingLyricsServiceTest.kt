/*
 * Starts FloatingLyricsService under Robolectric with double-line mode on and font size 20, then
 * finds its overlay as the single view added to the window manager. Lyrics and style are pushed
 * through static-style calls on FloatingLyricsService, and the test reads the results straight
 * from the overlay's TextViews. After destroy, the overlay must be removed, and further updates
 * must leave the old views untouched.
 */
package com.pelnotra.app.service

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingLyricsServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun overlayShowsTheCurrentAndNextLineItIsSent() {
        val start = Intent(context, FloatingLyricsService::class.java)
            .putExtra(FloatingLyricsService.EXTRA_DOUBLE_LINE, true)
            .putExtra(FloatingLyricsService.EXTRA_FONT_SIZE, 20)
        val service = Robolectric.buildService(FloatingLyricsService::class.java, start).create().startCommand(0, 1)
        // Runs the work posted to the main looper so the overlay is added before the test looks it
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))
        // single() fails if the service added no overlay or more than one.
        val overlay = windows.views.single()
        val line = overlay.findViewById<TextView>(R.id.lyrics_text)!!
        val next = overlay.findViewById<TextView>(R.id.lyrics_text_2)!!

        FloatingLyricsService.updateLyrics("current line", "next line")
        assertEquals("current line", line.text)
        assertEquals("next line", next.text)
        assertEquals(View.VISIBLE, next.visibility)
        assertEquals(View.VISIBLE, overlay.visibility)

        // After this style change, an update with empty text shows the placeholder on the first
        // line and hides the second.
        FloatingLyricsService.updateStyle(false, 18, 0xFFFFFF00, 0xCC000000)
        FloatingLyricsService.updateLyrics("", "")
        assertEquals("♪ ♪ ♪", line.text)
        assertEquals(View.GONE, next.visibility)

        service.destroy()
        assertTrue(windows.views.isEmpty())
        // Updates after destroy are ignored, and the detached view keeps the placeholder.
        FloatingLyricsService.updateLyrics("after stop")
        assertEquals("♪ ♪ ♪", line.text)
    }
}
