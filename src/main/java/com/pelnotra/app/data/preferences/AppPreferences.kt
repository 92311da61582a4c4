/*
 * Persists the app's user settings in one private SharedPreferences file and exposes each setting
 * as a read-only StateFlow seeded from storage at construction. Most setters write their keys with
 * apply() and then push the same value into the matching MutableStateFlow, so collectors see the
 * change at once while the disk write finishes in the background. Construction order matters:
 * prefs is created first, the first init runs a one-time API URL migration before any flow reads
 * that key, and the second init copies the backend and config URLs into companion fields for code
 * that has no instance. Tab order is normalized against DEFAULT_BOTTOM_NAV_ORDER on both read and
 * write, and list- or set-valued settings are stored as comma-joined strings or string sets.
 */
package com.pelnotra.app.data.preferences

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each instance loads its values once at construction, and its flows change only through its own
 * setters, so a value written through another instance is not reflected here until a new instance
 * is created.
 */
class AppPreferences(context: Context) {
    /**
     * Must stay the first property: both init blocks and every flow initializer below read it, and
     * Kotlin runs initializers in textual order, so moving it lower would make those reads see it
     * still null.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Runs before the flow initializers below, so _apiBaseUrl is seeded with the migrated value
     * rather than the old stored one.
     */
    init {
        migrateOldDefaultApiUrl()
    }

    private val _scanFolders = MutableStateFlow(getScanFoldersInternal())
    val scanFolders: StateFlow<Set<String>> = _scanFolders.asStateFlow()

    private val _apiBaseUrl = MutableStateFlow(getApiBaseUrlInternal())
    val apiBaseUrl: StateFlow<String> = _apiBaseUrl.asStateFlow()

    private val _onlineEnabled = MutableStateFlow(getOnlineEnabledInternal())
    val onlineEnabled: StateFlow<Boolean> = _onlineEnabled.asStateFlow()

    private val _downloadDir = MutableStateFlow(getDownloadDirInternal())
    val downloadDir: StateFlow<String> = _downloadDir.asStateFlow()

    private val _themeModeIndex = MutableStateFlow(getThemeModeIndexInternal())
    val themeModeIndex: StateFlow<Int> = _themeModeIndex.asStateFlow()

    private val _webDavEnabled = MutableStateFlow(getWebDavEnabledInternal())
    val webDavEnabled: StateFlow<Boolean> = _webDavEnabled.asStateFlow()

    private val _searchTabEnabled = MutableStateFlow(getSearchTabEnabledInternal())
    val searchTabEnabled: StateFlow<Boolean> = _searchTabEnabled.asStateFlow()

    private val _bottomNavOrder = MutableStateFlow(getBottomNavOrderInternal())
    val bottomNavOrder: StateFlow<List<String>> = _bottomNavOrder.asStateFlow()

    private val _floatingLyricsDoubleLine = MutableStateFlow(getFloatingLyricsDoubleLineInternal())
    val floatingLyricsDoubleLine: StateFlow<Boolean> = _floatingLyricsDoubleLine.asStateFlow()

    private val _floatingLyricsFontSize = MutableStateFlow(getFloatingLyricsFontSizeInternal())
    val floatingLyricsFontSize: StateFlow<Int> = _floatingLyricsFontSize.asStateFlow()

    private val _floatingLyricsTextColor = MutableStateFlow(getFloatingLyricsTextColorInternal())
    val floatingLyricsTextColor: StateFlow<Long> = _floatingLyricsTextColor.asStateFlow()

    private val _floatingLyricsBgColor = MutableStateFlow(getFloatingLyricsBgColorInternal())
    val floatingLyricsBgColor: StateFlow<Long> = _floatingLyricsBgColor.asStateFlow()

    private val _floatingLyricsLocked = MutableStateFlow(getFloatingLyricsLockedInternal())
    val floatingLyricsLocked: StateFlow<Boolean> = _floatingLyricsLocked.asStateFlow()

    private val _floatingLyricsPositionX = MutableStateFlow(getFloatingLyricsPositionXInternal())
    val floatingLyricsPositionX: StateFlow<Int> = _floatingLyricsPositionX.asStateFlow()

    private val _floatingLyricsPositionY = MutableStateFlow(getFloatingLyricsPositionYInternal())
    val floatingLyricsPositionY: StateFlow<Int> = _floatingLyricsPositionY.asStateFlow()

    private val _floatingLyricsEnabled = MutableStateFlow(getFloatingLyricsEnabledInternal())
    val floatingLyricsEnabled: StateFlow<Boolean> = _floatingLyricsEnabled.asStateFlow()

    private val _lastPlayingSongId = MutableStateFlow(getLastPlayingSongIdInternal())
    val lastPlayingSongId: StateFlow<String> = _lastPlayingSongId.asStateFlow()

    private val _lastPlayingPosition = MutableStateFlow(getLastPlayingPositionInternal())
    val lastPlayingPosition: StateFlow<Long> = _lastPlayingPosition.asStateFlow()

    private val _lastPlayingSongType = MutableStateFlow(getLastPlayingSongTypeInternal())
    val lastPlayingSongType: StateFlow<String> = _lastPlayingSongType.asStateFlow()

    private val _votedPollIds = MutableStateFlow(getVotedPollIdsInternal())
    val votedPollIds: StateFlow<Set<String>> = _votedPollIds.asStateFlow()

    private val _navigationMode = MutableStateFlow(getNavigationModeInternal())
    val navigationMode: StateFlow<String> = _navigationMode.asStateFlow()

    private val _lyricsAlignment = MutableStateFlow(getLyricsAlignmentInternal())
    val lyricsAlignment: StateFlow<String> = _lyricsAlignment.asStateFlow()

    private val _lyricsBlurEnabled = MutableStateFlow(getLyricsBlurEnabledInternal())
    val lyricsBlurEnabled: StateFlow<Boolean> = _lyricsBlurEnabled.asStateFlow()

    private val _lyricsFontSize = MutableStateFlow(getLyricsFontSizeInternal())
    val lyricsFontSize: StateFlow<Int> = _lyricsFontSize.asStateFlow()

    private val _lyricsLineSpacing = MutableStateFlow(getLyricsLineSpacingInternal())
    val lyricsLineSpacing: StateFlow<Int> = _lyricsLineSpacing.asStateFlow()

    private val _playbackQuality = MutableStateFlow(getPlaybackQualityInternal())
    val playbackQuality: StateFlow<String> = _playbackQuality.asStateFlow()

    // One-time migration: clears a stored API URL that still equals the old default.
    private fun migrateOldDefaultApiUrl() {
        // The flag makes this run once per preferences file: after the first construction every
        // later instance returns here.
        val migrationDone = prefs.getBoolean(KEY_MIGRATION_V1_DONE, false)
        if (migrationDone) return

        // A missing key reads as DEFAULT_API_BASE_URL, which differs from OLD_DEFAULT_API_URL, so
        // only an explicitly stored old value is replaced.
        val currentUrl = prefs.getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL) ?: ""
        if (currentUrl == OLD_DEFAULT_API_URL) {
            // The replacement and the flag go through one editor so they are applied together.
            prefs.edit()
                .putString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL)
                .putBoolean(KEY_MIGRATION_V1_DONE, true)
                .apply()
        } else {
            // The flag is set even when nothing changed, so a URL the user later sets to the old
            // value is not rewritten on a later start.
            prefs.edit()
                .putBoolean(KEY_MIGRATION_V1_DONE, true)
                .apply()
        }
    }

    /**
     * Returns the set SharedPreferences holds; the mutating methods below copy it with
     * toMutableSet first, because a set returned by SharedPreferences must not be modified.
     */
    private fun getScanFoldersInternal(): Set<String> {
        return prefs.getStringSet(KEY_SCAN_FOLDERS, emptySet()) ?: emptySet()
    }

    private fun getApiBaseUrlInternal(): String {
        return prefs.getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL) ?: DEFAULT_API_BASE_URL
    }

    private fun getOnlineEnabledInternal(): Boolean {
        return prefs.getBoolean(KEY_ONLINE_ENABLED, true)
    }

    private fun getDownloadDirInternal(): String {
        return prefs.getString(KEY_DOWNLOAD_DIR, DEFAULT_DOWNLOAD_DIR) ?: DEFAULT_DOWNLOAD_DIR
    }

    /**
     * No range is enforced here or in setThemeModeIndex, so any stored Int comes back as is.
     */
    private fun getThemeModeIndexInternal(): Int {
        return prefs.getInt(KEY_THEME_MODE, 0)
    }

    private fun getWebDavEnabledInternal(): Boolean {
        return prefs.getBoolean(KEY_WEBDAV_ENABLED, true)
    }

    private fun getSearchTabEnabledInternal(): Boolean {
        return prefs.getBoolean(KEY_SEARCH_TAB_ENABLED, true)
    }

    private fun getFloatingLyricsDoubleLineInternal(): Boolean {
        return prefs.getBoolean(KEY_FLOATING_LYRICS_DOUBLE_LINE, false)
    }

    private fun getFloatingLyricsFontSizeInternal(): Int {
        return prefs.getInt(KEY_FLOATING_LYRICS_FONT_SIZE, 16)
    }

    /**
     * A colour such as the default 0xFFFFFFFF exceeds Int's range, so it is read, stored and
     * emitted as a Long.
     */
    private fun getFloatingLyricsTextColorInternal(): Long {
        return prefs.getLong(KEY_FLOATING_LYRICS_TEXT_COLOR, 0xFFFFFFFFL)
    }

    private fun getFloatingLyricsBgColorInternal(): Long {
        return prefs.getLong(KEY_FLOATING_LYRICS_BG_COLOR, 0xCC000000L)
    }

    private fun getFloatingLyricsLockedInternal(): Boolean {
        return prefs.getBoolean(KEY_FLOATING_LYRICS_LOCKED, false)
    }

    private fun getFloatingLyricsPositionXInternal(): Int {
        return prefs.getInt(KEY_FLOATING_LYRICS_POSITION_X, 0)
    }

    private fun getFloatingLyricsPositionYInternal(): Int {
        return prefs.getInt(KEY_FLOATING_LYRICS_POSITION_Y, 100)
    }

    private fun getFloatingLyricsEnabledInternal(): Boolean {
        return prefs.getBoolean(KEY_FLOATING_LYRICS_ENABLED, false)
    }

    /**
     * A missing key yields an empty string here, the same value clearPlayingState puts in the
     * flow, so a cleared state and a fresh install look alike to collectors.
     */
    private fun getLastPlayingSongIdInternal(): String {
        return prefs.getString(KEY_LAST_PLAYING_SONG_ID, "") ?: ""
    }

    private fun getLastPlayingPositionInternal(): Long {
        return prefs.getLong(KEY_LAST_PLAYING_POSITION, 0L)
    }

    private fun getLastPlayingSongTypeInternal(): String {
        return prefs.getString(KEY_LAST_PLAYING_SONG_TYPE, "") ?: ""
    }

    /**
     * Poll ids are Ints but kept as strings, because SharedPreferences stores only string sets.
     */
    private fun getVotedPollIdsInternal(): Set<String> {
        return prefs.getStringSet(KEY_VOTED_POLL_IDS, emptySet()) ?: emptySet()
    }

    private fun getNavigationModeInternal(): String {
        return prefs.getString(KEY_NAVIGATION_MODE, "bottom") ?: "bottom"
    }

    // Keeps known tabs in stored order, drops duplicates and appends any missing tabs.
    private fun getBottomNavOrderInternal(): List<String> {
        val stored = prefs.getString(KEY_BOTTOM_NAV_ORDER, null)
        // Missing or blank storage returns the default list itself.
        if (stored.isNullOrBlank()) return DEFAULT_BOTTOM_NAV_ORDER
        val values = stored.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val valid = DEFAULT_BOTTOM_NAV_ORDER.toSet()
        // Unknown names are dropped and repeats keep only their first position.
        val sanitized = values.filter { it in valid }.distinct()
        // Example: stored "search, foo,library,search" splits and trims to [search, foo, library,
        // search], filters to [search, library], then gets online, playlist, webdav and settings
        // appended in default order.
        return sanitized + DEFAULT_BOTTOM_NAV_ORDER.filterNot { it in sanitized }
    }

    private fun getLyricsAlignmentInternal(): String {
        return prefs.getString(KEY_LYRICS_ALIGNMENT, "center") ?: "center"
    }

    private fun getLyricsBlurEnabledInternal(): Boolean {
        return prefs.getBoolean(KEY_LYRICS_BLUR_ENABLED, true)
    }

    private fun getLyricsFontSizeInternal(): Int {
        return prefs.getInt(KEY_LYRICS_FONT_SIZE, 24)
    }

    private fun getLyricsLineSpacingInternal(): Int {
        return prefs.getInt(KEY_LYRICS_LINE_SPACING, 12)
    }

    private fun getPlaybackQualityInternal(): String {
        return prefs.getString(KEY_PLAYBACK_QUALITY, DEFAULT_PLAYBACK_QUALITY) ?: DEFAULT_PLAYBACK_QUALITY
    }

    /**
     * The path is stored as given, with no trimming or existence check.
     */
    fun setDownloadDir(dir: String) {
        prefs.edit().putString(KEY_DOWNLOAD_DIR, dir).apply()
        _downloadDir.value = dir
    }

    fun setOnlineEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ONLINE_ENABLED, enabled).apply()
        _onlineEnabled.value = enabled
    }

    fun setThemeModeIndex(index: Int) {
        prefs.edit().putInt(KEY_THEME_MODE, index).apply()
        _themeModeIndex.value = index
    }

    fun setWebDavEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_WEBDAV_ENABLED, enabled).apply()
        _webDavEnabled.value = enabled
    }

    fun setSearchTabEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SEARCH_TAB_ENABLED, enabled).apply()
        _searchTabEnabled.value = enabled
    }

    fun setApiBaseUrl(url: String) {
        val cleanUrl = url.trim().trimEnd('/')
        prefs.edit().putString(KEY_API_BASE_URL, cleanUrl).apply()
        _apiBaseUrl.value = cleanUrl
    }

    /**
     * Writes the default explicitly rather than removing the key; a later read yields the same
     * value either way.
     */
    fun resetApiBaseUrl() {
        prefs.edit().putString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL).apply()
        _apiBaseUrl.value = DEFAULT_API_BASE_URL
    }

    // The account server and the config URL. AccountClient, PollApi and AppConfigManager have no
    // Context: they read the value loaded or set last from the companion.
    init {
        // Runs on every construction, after the flows above and before the equalizer flows below,
        // so each new instance copies its stored URLs over the companion fields; before any
        // instance exists those fields hold the constant defaults.
        currentBackendServerUrl = prefs.getString(KEY_BACKEND_SERVER_URL, BACKEND_SERVER_URL) ?: BACKEND_SERVER_URL
        currentConfigUrl = prefs.getString(KEY_CONFIG_URL, DEFAULT_CONFIG_URL) ?: DEFAULT_CONFIG_URL
    }

    fun setBackendServerUrl(url: String) {
        // Trimmed like setApiBaseUrl; the companion field is set before the write, so readers see
        // the new URL without waiting for apply().
        currentBackendServerUrl = url.trim().trimEnd('/')
        prefs.edit().putString(KEY_BACKEND_SERVER_URL, currentBackendServerUrl).apply()
    }

    fun setConfigUrl(url: String) {
        // Only whitespace is trimmed, so a trailing slash is kept, unlike setBackendServerUrl.
        currentConfigUrl = url.trim()
        prefs.edit().putString(KEY_CONFIG_URL, currentConfigUrl).apply()
    }

    fun addScanFolder(path: String) {
        // Copies into a new set, which is what gets stored and emitted. Adding a path already
        // present gives an equal set, and StateFlow skips values equal to the current one, so
        // collectors see no new emission.
        val current = _scanFolders.value.toMutableSet()
        current.add(path)
        prefs.edit().putStringSet(KEY_SCAN_FOLDERS, current).apply()
        _scanFolders.value = current
    }

    fun removeScanFolder(path: String) {
        val current = _scanFolders.value.toMutableSet()
        // Removing an absent path leaves an equal set, which is rewritten unchanged and not
        // re-emitted.
        current.remove(path)
        prefs.edit().putStringSet(KEY_SCAN_FOLDERS, current).apply()
        _scanFolders.value = current
    }

    fun clearScanFolders() {
        // Removes the key instead of storing an empty set; getScanFoldersInternal then reads
        // emptySet(), matching the flow.
        prefs.edit().remove(KEY_SCAN_FOLDERS).apply()
        _scanFolders.value = emptySet()
    }

    fun setFloatingLyricsDoubleLine(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FLOATING_LYRICS_DOUBLE_LINE, enabled).apply()
        _floatingLyricsDoubleLine.value = enabled
    }

    fun setFloatingLyricsFontSize(size: Int) {
        // The size is stored unclamped; any Int is accepted.
        prefs.edit().putInt(KEY_FLOATING_LYRICS_FONT_SIZE, size).apply()
        _floatingLyricsFontSize.value = size
    }

    fun setFloatingLyricsTextColor(color: Long) {
        prefs.edit().putLong(KEY_FLOATING_LYRICS_TEXT_COLOR, color).apply()
        _floatingLyricsTextColor.value = color
    }

    fun setFloatingLyricsBgColor(color: Long) {
        prefs.edit().putLong(KEY_FLOATING_LYRICS_BG_COLOR, color).apply()
        _floatingLyricsBgColor.value = color
    }

    fun setFloatingLyricsLocked(locked: Boolean) {
        prefs.edit().putBoolean(KEY_FLOATING_LYRICS_LOCKED, locked).apply()
        _floatingLyricsLocked.value = locked
    }

    fun setFloatingLyricsPosition(x: Int, y: Int) {
        // One editor commits both coordinates together, but the two flows are set one after
        // another, so a collector combining them can briefly see the new X with the old Y.
        prefs.edit()
            .putInt(KEY_FLOATING_LYRICS_POSITION_X, x)
            .putInt(KEY_FLOATING_LYRICS_POSITION_Y, y)
            .apply()
        _floatingLyricsPositionX.value = x
        _floatingLyricsPositionY.value = y
    }

    fun setFloatingLyricsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FLOATING_LYRICS_ENABLED, enabled).apply()
        _floatingLyricsEnabled.value = enabled
    }

    fun savePlayingState(songId: String, songType: String, position: Long) {
        // The three keys are applied together; the flows update one at a time afterwards, song id
        // first.
        prefs.edit()
            .putString(KEY_LAST_PLAYING_SONG_ID, songId)
            .putString(KEY_LAST_PLAYING_SONG_TYPE, songType)
            .putLong(KEY_LAST_PLAYING_POSITION, position)
            .apply()
        _lastPlayingSongId.value = songId
        _lastPlayingSongType.value = songType
        _lastPlayingPosition.value = position
    }

    fun clearPlayingState() {
        // Removing the keys makes the getters fall back to an empty string and 0L, matching the
        // values set on the flows below.
        prefs.edit()
            .remove(KEY_LAST_PLAYING_SONG_ID)
            .remove(KEY_LAST_PLAYING_SONG_TYPE)
            .remove(KEY_LAST_PLAYING_POSITION)
            .apply()
        _lastPlayingSongId.value = ""
        _lastPlayingSongType.value = ""
        _lastPlayingPosition.value = 0L
    }

    fun addVotedPollId(pollId: Int) {
        // Same copy-then-store pattern as addScanFolder; voting twice for one id stores an equal
        // set.
        val current = _votedPollIds.value.toMutableSet()
        current.add(pollId.toString())
        prefs.edit().putStringSet(KEY_VOTED_POLL_IDS, current).apply()
        _votedPollIds.value = current
    }

    fun hasVotedPoll(pollId: Int): Boolean {
        // Reads the in-memory flow, not storage, so additions made through this instance count at
        // once.
        return pollId.toString() in _votedPollIds.value
    }

    fun setNavigationMode(mode: String) {
        prefs.edit().putString(KEY_NAVIGATION_MODE, mode).apply()
        _navigationMode.value = mode
    }

    fun setBottomNavOrder(order: List<String>) {
        // Unlike the read path, entries are not trimmed, so " library" counts as unknown and is
        // dropped.
        val valid = order.filter { it in DEFAULT_BOTTOM_NAV_ORDER }.distinct()
        // Example: [settings, library, settings, bogus] filters to [settings, library], then
        // search, online, playlist and webdav are appended, so all six tabs are always present.
        val normalized = valid + DEFAULT_BOTTOM_NAV_ORDER.filterNot { it in valid }
        // Only names from DEFAULT_BOTTOM_NAV_ORDER reach the join, and none contains a comma, so
        // the string splits back into the same list.
        prefs.edit().putString(KEY_BOTTOM_NAV_ORDER, normalized.joinToString(",")).apply()
        _bottomNavOrder.value = normalized
    }

    fun setLyricsAlignment(alignment: String) {
        prefs.edit().putString(KEY_LYRICS_ALIGNMENT, alignment).apply()
        _lyricsAlignment.value = alignment
    }

    fun setLyricsBlurEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_LYRICS_BLUR_ENABLED, enabled).apply()
        _lyricsBlurEnabled.value = enabled
    }

    fun setLyricsFontSize(size: Int) {
        prefs.edit().putInt(KEY_LYRICS_FONT_SIZE, size).apply()
        _lyricsFontSize.value = size
    }

    fun setLyricsLineSpacing(spacing: Int) {
        prefs.edit().putInt(KEY_LYRICS_LINE_SPACING, spacing).apply()
        _lyricsLineSpacing.value = spacing
    }

    fun setPlaybackQuality(quality: String) {
        // Any string is stored; PLAYBACK_QUALITY_OPTIONS is not consulted here.
        prefs.edit().putString(KEY_PLAYBACK_QUALITY, quality).apply()
        _playbackQuality.value = quality
    }

    // ========== Equalizer and pitch ==========
    private val _equalizerEnabled = MutableStateFlow(prefs.getBoolean(KEY_EQUALIZER_ENABLED, false))
    /**
     * These equalizer flows initialize after the second init block, in textual order, and read
     * prefs directly; absent keys give disabled, preset 0 and zero strengths.
     */
    val equalizerEnabled: StateFlow<Boolean> = _equalizerEnabled.asStateFlow()

    private val _equalizerPreset = MutableStateFlow(prefs.getInt(KEY_EQUALIZER_PRESET, 0))
    val equalizerPreset: StateFlow<Int> = _equalizerPreset.asStateFlow()

    private val _equalizerBandLevels = MutableStateFlow(getEqualizerBandLevelsInternal())
    val equalizerBandLevels: StateFlow<List<Int>> = _equalizerBandLevels.asStateFlow()

    private val _bassBoostStrength = MutableStateFlow(prefs.getInt(KEY_BASS_BOOST_STRENGTH, 0))
    val bassBoostStrength: StateFlow<Int> = _bassBoostStrength.asStateFlow()

    private val _virtualizerStrength = MutableStateFlow(prefs.getInt(KEY_VIRTUALIZER_STRENGTH, 0))
    val virtualizerStrength: StateFlow<Int> = _virtualizerStrength.asStateFlow()

    private val _pitchParams = MutableStateFlow(
        PitchParams(prefs.getFloat(KEY_PITCH_SPEED, 1f), prefs.getFloat(KEY_PITCH_PITCH, 1f))
    )
    /**
     * Speed and pitch live under two separate float keys and are rebuilt into one PitchParams;
     * each defaults to 1f when absent.
     */
    val pitchParams: StateFlow<PitchParams> = _pitchParams.asStateFlow()

    // Band levels in millibels, stored as one comma-separated string, band 0 first.
    private fun getEqualizerBandLevelsInternal(): List<Int> {
        // Example: an absent key gives an empty string, whose split yields one empty entry, so the
        // result is an empty list; "-300, 0,abc,150" gives [-300, 0, 150], the bad entry dropped
        // and later bands shifted down one index.
        return prefs.getString(KEY_EQUALIZER_BAND_LEVELS, "").orEmpty()
            .split(",").mapNotNull { it.trim().toIntOrNull() }
    }

    fun setEqualizerEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_EQUALIZER_ENABLED, enabled).apply()
        _equalizerEnabled.value = enabled
    }

    fun setEqualizerPreset(preset: Int) {
        prefs.edit().putInt(KEY_EQUALIZER_PRESET, preset).apply()
        _equalizerPreset.value = preset
    }

    fun setEqualizerBandLevels(levels: List<Int>) {
        // An empty list joins to an empty string, which reads back as an empty list.
        prefs.edit().putString(KEY_EQUALIZER_BAND_LEVELS, levels.joinToString(",")).apply()
        _equalizerBandLevels.value = levels
    }

    fun setBassBoostStrength(strength: Int) {
        prefs.edit().putInt(KEY_BASS_BOOST_STRENGTH, strength).apply()
        _bassBoostStrength.value = strength
    }

    fun setVirtualizerStrength(strength: Int) {
        prefs.edit().putInt(KEY_VIRTUALIZER_STRENGTH, strength).apply()
        _virtualizerStrength.value = strength
    }

    fun setPitchParams(params: PitchParams) {
        // Both floats are applied through one editor, and the flow receives the caller's object as
        // one value.
        prefs.edit()
            .putFloat(KEY_PITCH_SPEED, params.speed)
            .putFloat(KEY_PITCH_PITCH, params.pitch)
            .apply()
        _pitchParams.value = params
    }

    /**
     * Key strings name entries in the file; renaming one leaves existing stored values
     * unreachable, and its getter falls back to the default.
     */
    companion object {
        /**
         * Changing this name opens a different file, so every stored setting would read as its
         * default.
         */
        private const val PREFS_NAME = "music_player_prefs"
        private const val KEY_SCAN_FOLDERS = "scan_folders"
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val KEY_ONLINE_ENABLED = "online_enabled"
        private const val KEY_DOWNLOAD_DIR = "download_dir"
        private const val KEY_THEME_MODE = "theme_mode"

        /**
         * Used as the read fallback, by resetApiBaseUrl and as the migration target.
         */
        const val DEFAULT_API_BASE_URL = ""
        
        const val BACKEND_SERVER_URL = "https://backend.example"
        const val DEFAULT_CONFIG_URL = "https://config.example/api/app/config"
        private const val KEY_BACKEND_SERVER_URL = "backend_server_url"
        private const val KEY_CONFIG_URL = "config_url"
        @Volatile var currentBackendServerUrl = BACKEND_SERVER_URL
            private set
        @Volatile var currentConfigUrl = DEFAULT_CONFIG_URL
            private set
        private const val KEY_WEBDAV_ENABLED = "webdav_enabled"
        private const val KEY_SEARCH_TAB_ENABLED = "search_tab_enabled"
        private const val KEY_FLOATING_LYRICS_DOUBLE_LINE = "floating_lyrics_double_line"
        private const val KEY_FLOATING_LYRICS_FONT_SIZE = "floating_lyrics_font_size"
        private const val KEY_FLOATING_LYRICS_TEXT_COLOR = "floating_lyrics_text_color"
        private const val KEY_FLOATING_LYRICS_BG_COLOR = "floating_lyrics_bg_color"
        private const val KEY_FLOATING_LYRICS_LOCKED = "floating_lyrics_locked"
        private const val KEY_FLOATING_LYRICS_POSITION_X = "floating_lyrics_position_x"
        private const val KEY_FLOATING_LYRICS_POSITION_Y = "floating_lyrics_position_y"
        private const val KEY_FLOATING_LYRICS_ENABLED = "floating_lyrics_enabled"
        private const val KEY_LAST_PLAYING_SONG_ID = "last_playing_song_id"
        private const val KEY_LAST_PLAYING_SONG_TYPE = "last_playing_song_type"
        private const val KEY_LAST_PLAYING_POSITION = "last_playing_position"
        private const val KEY_VOTED_POLL_IDS = "voted_poll_ids"
        private const val KEY_NAVIGATION_MODE = "navigation_mode"
        private const val KEY_BOTTOM_NAV_ORDER = "bottom_nav_order"
        private const val KEY_LYRICS_ALIGNMENT = "lyrics_alignment"
        private const val KEY_LYRICS_BLUR_ENABLED = "lyrics_blur_enabled"
        private const val KEY_LYRICS_FONT_SIZE = "lyrics_font_size"
        private const val KEY_LYRICS_LINE_SPACING = "lyrics_line_spacing"
        private const val KEY_PLAYBACK_QUALITY = "playback_quality"
        /**
         * Only compared against in migrateOldDefaultApiUrl.
         */
        private const val OLD_DEFAULT_API_URL = "https://legacy-api.example"
        /**
         * Once set true, nothing in this class clears it.
         */
        private const val KEY_MIGRATION_V1_DONE = "migration_v1_done"

        /**
         * Evaluated once, when the companion is first initialized; the subfolder name is appended
         * to the public Music directory path, and nothing here creates the folder.
         */
        val DEFAULT_DOWNLOAD_DIR: String =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC
            ).absolutePath + "/MusicPlayer"

        /**
         * The list of valid tab names and their fallback order; both normalizers filter against
         * it, so a name added here is appended to every stored order that lacks it.
         */
        val DEFAULT_BOTTOM_NAV_ORDER = listOf("library", "search", "online", "playlist", "webdav", "settings")

        /**
         * Equals the code of one entry in PLAYBACK_QUALITY_OPTIONS.
         */
        const val DEFAULT_PLAYBACK_QUALITY = "320k"

        /**
         * Each pair holds a code in the form stored under KEY_PLAYBACK_QUALITY and its display
         * label.
         */
        val PLAYBACK_QUALITY_OPTIONS = listOf(
            "flac" to "无损 (FLAC)",
            "320k" to "高品质 (320kbps)",
            "128k" to "标准 (128kbps)"
        )

        /**
         * The flow initializers above read these keys directly, except band levels, which go
         * through getEqualizerBandLevelsInternal.
         */
        private const val KEY_EQUALIZER_ENABLED = "equalizer_enabled"
        private const val KEY_EQUALIZER_PRESET = "equalizer_preset"
        private const val KEY_EQUALIZER_BAND_LEVELS = "equalizer_band_levels"
        private const val KEY_BASS_BOOST_STRENGTH = "bass_boost_strength"
        private const val KEY_VIRTUALIZER_STRENGTH = "virtualizer_strength"
        private const val KEY_PITCH_SPEED = "pitch_speed"
        private const val KEY_PITCH_PITCH = "pitch_pitch"
    }
}
