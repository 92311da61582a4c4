package com.pelnotra.app.player.equalizer

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.util.Log
import com.pelnotra.app.data.preferences.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 音效管理器
 * Keeps the equalizer, bass boost and virtualizer settings in AppPreferences and applies them,
 * with the loudness gain, to the player's audio session through android.media.audiofx.
 */
class EqualizerManager(
    context: Context,
    private val appPreferences: AppPreferences = AppPreferences(context)
) {
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null

    val eqEnabled: StateFlow<Boolean> = appPreferences.equalizerEnabled
    val eqPreset: StateFlow<Int> = appPreferences.equalizerPreset
    val bandLevels: StateFlow<List<Int>> = appPreferences.equalizerBandLevels
    val bassBoostStrength: StateFlow<Int> = appPreferences.bassBoostStrength

    private val _virtualizerEnabled = MutableStateFlow(appPreferences.virtualizerStrength.value > 0)
    val virtualizerEnabled: StateFlow<Boolean> = _virtualizerEnabled.asStateFlow()

    // Loudness gain in millibels; kept for the running session only.
    private val _loudnessGain = MutableStateFlow(0)
    val loudnessGain: StateFlow<Int> = _loudnessGain.asStateFlow()

    /**
     * Builds the effects on the given audio session and applies the kept settings. An effect the
     * device does not offer is left out; the others still work.
     */
    fun initialize(audioSessionId: Int) {
        release()
        equalizer = create("Equalizer") { Equalizer(0, audioSessionId) }
        bassBoost = create("BassBoost") { BassBoost(0, audioSessionId) }
        virtualizer = create("Virtualizer") { Virtualizer(0, audioSessionId) }
        loudnessEnhancer = create("LoudnessEnhancer") { LoudnessEnhancer(audioSessionId) }
        applyEqualizer()
        applyBassBoost()
        applyVirtualizer()
        applyLoudness()
        Log.d(TAG, "Effects attached to audio session $audioSessionId")
    }

    fun setEnabled(enabled: Boolean) {
        appPreferences.setEqualizerEnabled(enabled)
        applyEqualizer()
    }

    /** Sets every band from the preset at [index] of [PRESETS]. */
    fun applyPreset(index: Int) {
        val preset = PRESETS.getOrNull(index) ?: return
        appPreferences.setEqualizerPreset(index)
        appPreferences.setEqualizerBandLevels(List(bandCount()) { band -> preset.second[band * 5 / bandCount()] })
        applyEqualizer()
    }

    /** Sets one band's level in millibels; the preset becomes [PRESET_CUSTOM]. */
    fun setBandLevel(band: Int, level: Int) {
        if (band !in 0 until bandCount()) return
        val levels = List(bandCount()) { appPreferences.equalizerBandLevels.value.getOrElse(it) { 0 } }
        appPreferences.setEqualizerBandLevels(levels.toMutableList().also { it[band] = level })
        appPreferences.setEqualizerPreset(PRESET_CUSTOM)
        applyEqualizer()
    }

    /** Bass boost strength, 0 (off) to 1000. */
    fun setBassBoost(strength: Int) {
        appPreferences.setBassBoostStrength(strength.coerceIn(0, 1000))
        applyBassBoost()
    }

    fun setVirtualizerEnabled(enabled: Boolean) {
        appPreferences.setVirtualizerStrength(if (enabled) 1000 else 0)
        _virtualizerEnabled.value = enabled
        applyVirtualizer()
    }

    /** Loudness gain in millibels, 0 (off) and up. */
    fun setLoudnessGain(gain: Int) {
        _loudnessGain.value = gain.coerceAtLeast(0)
        applyLoudness()
    }

    /**
     * The bands with their centre frequency, kept level and level range. Before a session is
     * attached this describes the usual five-band equalizer.
     */
    fun getBands(): List<EqualizerBand> {
        val eq = equalizer
        val range = eq?.let { runCatching { it.bandLevelRange }.getOrNull() }
        return List(bandCount()) { band ->
            EqualizerBand(
                index = band,
                centerFrequency = eq?.let { runCatching { it.getCenterFreq(band.toShort()) / 1000 }.getOrNull() }
                    ?: DEFAULT_CENTER_FREQUENCIES.getOrElse(band) { 0 },
                level = appPreferences.equalizerBandLevels.value.getOrElse(band) { 0 },
                minLevel = range?.get(0)?.toInt() ?: -1500,
                maxLevel = range?.get(1)?.toInt() ?: 1500
            )
        }
    }

    fun release() {
        listOf(equalizer, bassBoost, virtualizer, loudnessEnhancer).forEach { effect ->
            runCatching { effect?.release() }
        }
        equalizer = null
        bassBoost = null
        virtualizer = null
        loudnessEnhancer = null
    }

    private fun bandCount(): Int =
        equalizer?.let { runCatching { it.numberOfBands.toInt() }.getOrNull() } ?: DEFAULT_CENTER_FREQUENCIES.size

    private fun applyEqualizer() {
        val eq = equalizer ?: return
        runCatching {
            appPreferences.equalizerBandLevels.value.take(bandCount()).forEachIndexed { band, level ->
                eq.setBandLevel(band.toShort(), level.toShort())
            }
            eq.enabled = appPreferences.equalizerEnabled.value
        }.onFailure { Log.e(TAG, "Equalizer settings not applied", it) }
    }

    private fun applyBassBoost() {
        val effect = bassBoost ?: return
        val strength = appPreferences.bassBoostStrength.value
        runCatching {
            effect.setStrength(strength.toShort())
            effect.enabled = strength > 0
        }.onFailure { Log.e(TAG, "Bass boost not applied", it) }
    }

    private fun applyVirtualizer() {
        val effect = virtualizer ?: return
        val strength = appPreferences.virtualizerStrength.value
        runCatching {
            effect.setStrength(strength.toShort())
            effect.enabled = strength > 0
        }.onFailure { Log.e(TAG, "Virtualizer not applied", it) }
    }

    private fun applyLoudness() {
        val effect = loudnessEnhancer ?: return
        runCatching {
            effect.setTargetGain(_loudnessGain.value)
            effect.enabled = _loudnessGain.value > 0
        }.onFailure { Log.e(TAG, "Loudness gain not applied", it) }
    }

    private fun <T> create(name: String, build: () -> T): T? =
        runCatching(build).onFailure { Log.w(TAG, "$name unavailable: ${it.message}") }.getOrNull()

    companion object {
        private const val TAG = "EqualizerManager"

        /** The preset index once a band has been set by hand. */
        const val PRESET_CUSTOM = -1

        private val DEFAULT_CENTER_FREQUENCIES = listOf(60, 230, 910, 3600, 14000)

        /** Preset names with five band levels in millibels, low to high. */
        val PRESETS = listOf(
            "默认" to listOf(0, 0, 0, 0, 0),
            "流行" to listOf(-100, 200, 500, 100, -200),
            "摇滚" to listOf(500, 300, -100, 300, 500),
            "爵士" to listOf(400, 200, -200, 200, 500),
            "古典" to listOf(500, 300, -200, 400, 400),
            "低音" to listOf(600, 400, 0, 0, 0),
            "人声" to listOf(-200, 0, 400, 300, 100)
        )
    }
}

/** One equalizer band: centre frequency in Hz, level and its range in millibels. */
data class EqualizerBand(
    val index: Int,
    val centerFrequency: Int,
    val level: Int,
    val minLevel: Int,
    val maxLevel: Int
)
