/*
 * Checks under Robolectric that the R class resolves to the packaged resources: a fixed string id
 * and its text, the theme style's entry name, three views in the floating-lyrics layout, and the
 * accent colour's value.
 */
package com.pelnotra.app

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun handWrittenRMatchesTheResourcePackage() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Pins the raw id as a literal, so R and the packaged resource table must agree on it
        // exactly.
        assertEquals(0x7f0c0002, R.string.app_name)
        assertEquals("Pelnotra", ctx.getString(R.string.app_name))
        assertEquals("Theme.MusicPlayer", ctx.resources.getResourceEntryName(R.style.Theme_MusicPlayer))
        val view = LayoutInflater.from(ctx).inflate(R.layout.floating_lyrics, null)
        assertNotNull(view.findViewById(R.id.lyrics_container))
        assertNotNull(view.findViewById<TextView>(R.id.lyrics_text))
        assertNotNull(view.findViewById<TextView>(R.id.lyrics_text_2))
        assertEquals(0xFFFC3C44.toInt(), ctx.getColor(R.color.apple_music_red))
    }
}
