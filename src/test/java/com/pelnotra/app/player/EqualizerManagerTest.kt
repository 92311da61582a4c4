/*
 * Checks that EqualizerManager keeps its settings across instances and pushes them onto the audio
 * effects it creates for a session. One manager changes the settings, and a second one initializes
 * on a session id and is checked against them. A manual band change is then traced to both the
 * preset state and the live effect. The effect helper reads the private effect fields by
 * reflection, so renaming any of those fields breaks the test.
 */
package com.pelnotra.app.player

import android.content.Context
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.player.equalizer.EqualizerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Reads a private field by name and casts it to the expected effect type. A field of another
     * type fails with ClassCastException.
     */
    private inline fun <reified T : AudioEffect> EqualizerManager.effect(field: String): T =
        javaClass.getDeclaredField(field).apply { isAccessible = true }.get(this) as T

    @Test fun settingsAreKeptAndAppliedToTheSession() {
        // These settings are changed without any session attached.
        EqualizerManager(context).apply {
            setEnabled(true)
            applyPreset(2)
            setBassBoost(600)
            setVirtualizerEnabled(true)
            setLoudnessGain(300)
        }

        // A new manager, as after a restart, reads the kept settings and applies them.
        val manager = EqualizerManager(context)
        manager.initialize(42)
        val eq = manager.effect<Equalizer>("equalizer")
        assertTrue(eq.enabled)
        // Each of the five bands must hold exactly the level listed for preset 2.
        assertEquals(EqualizerManager.PRESETS[2].second, (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() })
        // Bass boost strength 600 reaches the effect unchanged.
        assertEquals(600, manager.effect<BassBoost>("bassBoost").roundedStrength.toInt())
        assertTrue(manager.effect<Virtualizer>("virtualizer").enabled)
        // The loudness gain lasts for the running session only.
        assertFalse(manager.effect<LoudnessEnhancer>("loudnessEnhancer").enabled)

        // A band set by hand reaches the session and leaves the preset for "custom".
        manager.setBandLevel(1, -700)
        assertEquals(EqualizerManager.PRESET_CUSTOM, manager.eqPreset.value)
        assertEquals(-700, manager.getBands()[1].level)
        assertEquals(-700, eq.getBandLevel(1).toInt())
        manager.release()
    }
}
