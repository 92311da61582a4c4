package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.api.TopListItem
import com.pelnotra.app.data.dao.FavoriteDao
import com.pelnotra.app.data.dao.LyricOffsetDao
import com.pelnotra.app.data.dao.PlayHistoryDao
import com.pelnotra.app.data.dao.PlaylistDao
import com.pelnotra.app.data.dao.SearchHistoryDao
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.LyricOffset
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.TrackEntity
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.OnlineMusicRepository
import com.pelnotra.app.player.MusicPlayerController
import com.pelnotra.app.service.FloatingLyricsService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MusicViewModel @Inject constructor(
    application: Application,
    private val repository: MusicRepository,
    private val playerController: MusicPlayerController,
    private val onlineRepository: OnlineMusicRepository,
    private val playHistoryDao: PlayHistoryDao,
    private val favoriteDao: FavoriteDao,
    private val playlistDao: PlaylistDao,
    private val searchHistoryDao: SearchHistoryDao,
    private val lyricOffsetDao: LyricOffsetDao,
    private val appPreferences: AppPreferences,
    private val analyticsManager: AnalyticsManager
) : AndroidViewModel(application) {

    // 音效设置
    val equalizerEnabled: StateFlow<Boolean> = appPreferences.equalizerEnabled
    val equalizerPreset: StateFlow<Int> = appPreferences.equalizerPreset
    val equalizerBandLevels: StateFlow<List<Int>> = appPreferences.equalizerBandLevels
    val bassBoostStrength: StateFlow<Int> = appPreferences.bassBoostStrength
    val virtualizerStrength: StateFlow<Int> = appPreferences.virtualizerStrength
    val pitchParams: StateFlow<com.pelnotra.app.data.preferences.PitchParams> = appPreferences.pitchParams

    // 在线音乐
    private val _onlineSearchResults = MutableStateFlow<List<OnlineSong>>(emptyList())
    // 全局播放队列
    private val _globalPlayQueue = MutableStateFlow<List<TrackEntity>>(emptyList())

    val onlineSearchResults: StateFlow<List<OnlineSong>> = _onlineSearchResults

    private val _selectedPlatform = MutableStateFlow(MusicPlatform.NETEASE)
    private val _onlineSearchQuery = MutableStateFlow("")

    private val _isLoadingOnline = MutableStateFlow(false)
    private val _onlineError = MutableStateFlow<String?>(null)

    val selectedPlatform: StateFlow<MusicPlatform> = _selectedPlatform

    val onlineError: StateFlow<String?> = _onlineError

    private val _topLists = MutableStateFlow<List<TopListItem>>(emptyList())
    val topLists: StateFlow<List<TopListItem>> = _topLists

    private val _topListSongs = MutableStateFlow<List<OnlineSong>>(emptyList())
    val topListSongs: StateFlow<List<OnlineSong>> = _topListSongs

    private val _isLoadingTopList = MutableStateFlow(false)
    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val isLoadingTopList: StateFlow<Boolean> = _isLoadingTopList

    // 歌词
    val lyrics: StateFlow<List<LyricLine>> = _lyrics
    /**
     * -1 means no lyric line has been reached yet.
     */
    private val _currentLyricIndex = MutableStateFlow(-1)
    // 播放质量
    val playbackQuality: StateFlow<String> = appPreferences.playbackQuality

    // 歌词偏移量（毫秒）
    private val _lyricOffset = MutableStateFlow(0L)
    private val _floatingLyricsEnabled = MutableStateFlow(false)
    // 悬浮歌词设置
    val floatingLyricsDoubleLine: StateFlow<Boolean> = appPreferences.floatingLyricsDoubleLine
    val floatingLyricsFontSize: StateFlow<Int> = appPreferences.floatingLyricsFontSize
    val floatingLyricsTextColor: StateFlow<Long> = appPreferences.floatingLyricsTextColor
    val floatingLyricsBgColor: StateFlow<Long> = appPreferences.floatingLyricsBgColor

    fun loadTopLists() {
        viewModelScope.launch {
            _isLoadingTopList.value = true

            // The platform is read once, when the request starts.
            val result = onlineRepository.getTopLists(_selectedPlatform.value)

            result.onSuccess { lists ->
                _topLists.value = lists
            }

            // On failure the previous lists are dropped rather than kept, and no error is
            // published.
            result.onFailure {
                _topLists.value = emptyList()
            }

            _isLoadingTopList.value = false
        }
    }

    fun loadTopListSongs(topListId: String) {
        viewModelScope.launch {
            // This shares the loading flag with loadTopLists. When the calls overlap, the first
            // one to finish clears it.
            _isLoadingTopList.value = true

            val result = onlineRepository.getTopListSongs(_selectedPlatform.value, topListId)

            result.onSuccess { songs ->
                _topListSongs.value = songs
            }

            result.onFailure {
                _topListSongs.value = emptyList()
            }

            _isLoadingTopList.value = false
        }
    }

    fun playOnlineSong(song: OnlineSong) {
        // The quality setting is read at call time, so a change applies from the next song played.
        playerController.playOnlineSong(
            song = song,
            quality = appPreferences.playbackQuality.value
        )
        // 记录播放分析
        analyticsManager.trackSongPlay(
            currentUser.value?.id,
            song.name,
            song.artist,
            true
        )
    }

    fun setPlaybackQuality(quality: String) {
        appPreferences.setPlaybackQuality(quality)
    }

    fun clearOnlineError() {
        _onlineError.value = null
    }

    private fun updateCurrentLyricIndex() {
        val lyricsList = _lyrics.value
        // With no lyrics the index falls back to -1 and the overlay is cleared.
        if (lyricsList.isEmpty()) {
            _currentLyricIndex.value = -1
            updateFloatingLyrics("")
            return
        }

        // Adding the offset makes lyrics appear earlier when it is positive. A playback position
        // of 4000 ms with an offset of 1500 is matched as 5500.
        val position = playerController.currentPosition.value + _lyricOffset.value
        var newIndex = -1

        // Lines must be sorted by timeMs: the scan keeps the last line already reached and stops
        // at the first later one. With lines at 0, 5000 and 9000 ms and an adjusted position of
        // 5500, the index is 1.
        for (i in lyricsList.indices) {
            if (lyricsList[i].timeMs <= position) {
                newIndex = i
            } else {
                break
            }
        }

        // 更新悬浮歌词
        if (_floatingLyricsEnabled.value && newIndex >= 0 && newIndex != _currentLyricIndex.value) {
            // The overlay is pushed only when the index changes and a line has been reached.
            // Before the first timestamp, the overlay keeps what it last showed.
            val nextLine = if (newIndex + 1 < lyricsList.size) lyricsList[newIndex + 1].text else ""
            updateFloatingLyrics(lyricsList[newIndex].text, nextLine)
        }

        _currentLyricIndex.value = newIndex
    }

    /**
     * 更新悬浮歌词显示
     */
    private fun updateFloatingLyrics(currentLine: String, nextLine: String = "") {
        // While floating lyrics are off, this is a no-op.
        if (_floatingLyricsEnabled.value) {
            FloatingLyricsService.updateLyrics(currentLine, nextLine)
        }
    }

    // ========== 歌词偏移 ==========

    /**
     * 获取当前歌曲的唯一标识
     */
    private fun getCurrentSongKey(): String? {
        // Local songs win over online songs, and online songs over WebDAV ones. Only the first
        // song that is set picks the offset key.
        val currentLocalSong = playerController.currentSong.value
        if (currentLocalSong != null) {
            return "local_${currentLocalSong.id}"
        }

        val currentOnlineSong = playerController.currentOnlineSong.value
        if (currentOnlineSong != null) {
            // The prefixes and the platform keep equal ids from different sources under separate
            // offset entries.
            return "online_${currentOnlineSong.platform}_${currentOnlineSong.id}"
        }

        val currentWebDavSong = playerController.currentWebDavSong.value
        if (currentWebDavSong != null) {
            return "webdav_${currentWebDavSong.id}"
        }

        return null
    }

    private fun loadLyricOffset() {
        viewModelScope.launch {
            val key = getCurrentSongKey()
            if (key != null) {
                val offset = lyricOffsetDao.getOffset(key)
                // A song with no stored offset starts at 0.
                _lyricOffset.value = offset?.offsetMs ?: 0L
            } else {
                _lyricOffset.value = 0L
            }
        }
    }

    /**
     * 调整歌词偏移量
     * @param deltaMs 偏移变化量（毫秒），正数表示歌词提前显示
     */
    fun adjustLyricOffset(deltaMs: Long) {
        viewModelScope.launch {
            val key = getCurrentSongKey() ?: return@launch
            // Offsets add up: two calls with +500 from 0 store 1000. With no current song nothing
            // changes, not even in memory.
            val newOffset = _lyricOffset.value + deltaMs
            _lyricOffset.value = newOffset
            lyricOffsetDao.setOffset(LyricOffset(key, newOffset))
        }
    }

    /**
     * 重置歌词偏移量
     */
    fun resetLyricOffset() {
        viewModelScope.launch {
            val key = getCurrentSongKey() ?: return@launch
            _lyricOffset.value = 0L
            // The row is deleted rather than set to 0, and loadLyricOffset treats a missing row as
            // 0.
            lyricOffsetDao.deleteOffset(key)
        }
    }

    /**
     * 检查是否有悬浮窗权限
     */
    fun hasOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(getApplication<Application>())
    }

    /**
     * 打开悬浮窗权限设置页面
     */
    fun openOverlayPermissionSettings() {
        val intent = android.content.Intent(
            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            android.net.Uri.parse("package:${getApplication<Application>().packageName}")
        )
        // Starting an activity from the Application context requires a new task.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        getApplication<Application>().startActivity(intent)
    }

    fun enableFloatingLyrics() {
        // Without overlay permission this returns silently and the enabled state stays false.
        if (!hasOverlayPermission()) return

        val context = getApplication<Application>()
        // The service is seeded with the saved appearance, lock and position.
        val intent = android.content.Intent(context, FloatingLyricsService::class.java).apply {
            putExtra("double_line", appPreferences.floatingLyricsDoubleLine.value)
            putExtra("font_size", appPreferences.floatingLyricsFontSize.value)
            putExtra("text_color", appPreferences.floatingLyricsTextColor.value)
            putExtra("bg_color", appPreferences.floatingLyricsBgColor.value)
            putExtra("locked", appPreferences.floatingLyricsLocked.value)
            putExtra("position_x", appPreferences.floatingLyricsPositionX.value)
            putExtra("position_y", appPreferences.floatingLyricsPositionY.value)
        }
        context.startService(intent)
        _floatingLyricsEnabled.value = true
        appPreferences.setFloatingLyricsEnabled(true)

        // 位置变化时保存位置
        FloatingLyricsService.setPositionCallback { x, y ->
            appPreferences.setFloatingLyricsPosition(x, y)
        }

        // 立即更新当前歌词
        val currentIndex = _currentLyricIndex.value
        // updateCurrentLyricIndex only pushes on an index change, so the line already showing is
        // sent here. Otherwise the new overlay stays blank until the next line.
        if (currentIndex >= 0 && currentIndex < _lyrics.value.size) {
            val currentLine = _lyrics.value[currentIndex].text
            val nextLine = if (currentIndex + 1 < _lyrics.value.size) _lyrics.value[currentIndex + 1].text else ""
            FloatingLyricsService.updateLyrics(currentLine, nextLine)
        }
    }

    fun disableFloatingLyrics() {
        val context = getApplication<Application>()
        val intent = android.content.Intent(context, FloatingLyricsService::class.java)
        context.stopService(intent)
        _floatingLyricsEnabled.value = false
        appPreferences.setFloatingLyricsEnabled(false)
    }

    fun toggleFloatingLyrics() {
        if (_floatingLyricsEnabled.value) {
            disableFloatingLyrics()
        } else {
            // enableFloatingLyrics checks the permission again itself.
            if (hasOverlayPermission()) {
                enableFloatingLyrics()
            }
        }
    }
}
