package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.api.Announcement
import com.pelnotra.app.data.api.Message
import com.pelnotra.app.data.api.UserInfo
import com.pelnotra.app.data.download.DownloadManager
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 音乐播放器 ViewModel
 * 整个应用的数据核心层
 * 管理：播放器状态、本地/在线歌曲、播放控制
 */
class MusicViewModel(application: Application) : AndroidViewModel(application) {

    // ========== 播放器控制器 ==========
    val playerController = MusicPlayerController(application)
    private val appPreferences = AppPreferences(application)
    val downloadManager = DownloadManager(application)
    private val analyticsManager: AnalyticsManager = getAnalytics(application)
    val downloadTasks: StateFlow<Map<String, DownloadTask>> = downloadManager.downloadTasks

    // ========== 账号 ==========
    val accountRepository = AccountRepository(application)
    val currentUser: StateFlow<UserInfo?> = accountRepository.currentUser
    val isLoggedIn: StateFlow<Boolean> = accountRepository.isLoggedIn
    private val _accountError = MutableStateFlow<String?>(null)

    // ========== AI 总管 ==========
    val aiDirector = AIDirector()
    private val soundAnalyzer = SoundAnalyzer(application)
    val aiState: StateFlow<AIDirectorState> = aiDirector.state
    val characterState = soundAnalyzer.characterState
    val customCrop: StateFlow<com.pelnotra.app.data.entity.CustomCrop?> = soundAnalyzer.customCrop

    // ========== 播放器状态 ==========
    val currentSong: StateFlow<Song?> = playerController.currentSong
    val currentOnlineSong: StateFlow<OnlineSong?> = playerController.currentOnlineSong
    val isPlaying: StateFlow<Boolean> = playerController.isPlaying
    val currentPosition: StateFlow<Long> = playerController.currentPosition
    val duration: StateFlow<Long> = playerController.duration
    val playMode: StateFlow<PlayMode> = playerController.playMode
    val loopMode: StateFlow<LoopMode> = playerController.loopMode
    val playlist: StateFlow<List<Any>> = playerController.playlist
    val currentIndex: StateFlow<Int> = playerController.currentIndex
    val availableQualities: StateFlow<List<String>> = playerController.availableQualities
    val currentQuality: StateFlow<String> = playerController.currentQuality
    val abLoopState: StateFlow<ABLoopState> = playerController.abLoopState
    val playError: StateFlow<String?> = playerController.playError
    val audioEffects: StateFlow<AudioEffectConfig> = playerController.audioEffects
    val sleepTimerRemaining: StateFlow<Long> = playerController.sleepTimerRemaining
    val isSleepTimerActive: StateFlow<Boolean> = playerController.isSleepTimerActive

    // ========== 本地歌曲状态 ==========
    private val songRepository: SongRepository = SongRepository(
        (getApplication<Application>() as MusicPlayerApp).musicDatabase
    )
    /**
     * The database flow keeps running for 5 s after the last collector leaves, so a quick
     * resubscribe reuses it. Until the first row set arrives, the list is empty.
     */
    val songs: StateFlow<List<Song>> = songRepository.allSongs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val analysisRepository = SongAnalysisRepository(
        (getApplication<Application>() as MusicPlayerApp).musicDatabase
    )

    /**
     * This block runs before the announcement and message fields declared further down are
     * initialized. Nothing started here may read them.
     */
    init {
        playerController.initialize()

        // 监听当前歌曲变化，喂给 AI
        playerController.currentSong
            .onEach { song ->
                song?.let { analyzeLocalSong(it) }
            }
            .launchIn(viewModelScope)

        playerController.currentOnlineSong
            .onEach { song ->
                song?.let { analyzeOnlineSong(it) }
            }
            .launchIn(viewModelScope)

        // CharacterState 变化时驱动 AI（SoundAnalyzer 内置时序逻辑）
        soundAnalyzer.characterState
            .onEach { charState ->
                aiDirector.onMusicDataReceived(
                    genre = aiState.value.lastGenre ?: "pop",
                    energy = aiState.value.currentEnergy,
                    beatConfidence = 0.5f,
                    harmonicKey = null,
                    bpmEstimate = null
                )
                // 同时更新 AIDirector 的状态
                if (charState.state == com.pelnotra.app.ai.CharacterStateType.JUST_DROPPED) {
                    // The director gets the refreshed music data first, so the drop is signalled
                    // on top of that update.
                    aiDirector.onDropDetected()
                }
            }
            .launchIn(viewModelScope)

        // 监听播放时间，喂给 AI
        playerController.currentPosition
            .onEach { pos ->
                val pct = if (playerController.duration.value > 0) {
                    // Playback fraction is pos over duration, e.g. 30000 ms of 120000 ms gives
                    // 0.25. Before a duration is known it stays 0, so the guard yields 0f instead
                    // of dividing by zero.
                    pos.toFloat() / playerController.duration.value
                } else 0f
                aiDirector.onPositionUpdate(pos, pct)
                // The analyzer gets the raw duration, which may still be 0.
                soundAnalyzer.onPositionUpdate(pos, playerController.duration.value)
            }
            .launchIn(viewModelScope)

        // 监听可用音质列表初始化
        playerController.availableQualities
            .onEach { list ->
                if (list.isNotEmpty()) {
                    aiDirector.onQualitiesAvailable(list)
                }
            }
            .launchIn(viewModelScope)
    }

    private fun analyzeLocalSong(song: Song) {
        // The song change is announced before any music data, so the cached or default data below
        // applies to the new song.
        aiDirector.onSongChanged(song.id, song.title)

        // 查已有分析缓存
        val cached = analysisRepository.getCachedFast(song.id)
        if (cached != null) {
            aiDirector.onMusicDataReceived(
                genre = cached.genre,
                energy = cached.pitch?.toFloat()?.let { it / 500f } ?: 0.6f,
                beatConfidence = cached.beatConfidence.toFloat(),
                harmonicKey = null,
                bpmEstimate = null
            )
            // SoundAnalyzer 也接收（触发状态机）
            soundAnalyzer.onMusicData(
                genre = cached.genre,
                energy = cached.pitch?.toFloat()?.let { it / 500f } ?: 0.6f,
                beatConfidence = cached.beatConfidence.toFloat(),
                harmonicKey = null,
                bpm = null,
                analysisProgress = 1f
            )
        } else {
            // 本地歌曲也用 SoundAnalyzer 模拟分析
            analyzeAsLocal(song)
        }
    }

    private fun analyzeAsLocal(song: Song) {
        // 本地歌曲没有分析数据，用 SoundAnalyzer 提供时序状态机
        soundAnalyzer.onMusicData(
            genre = null,
            energy = 0.6f,
            beatConfidence = 0.5f,
            harmonicKey = null,
            bpm = null,
            analysisProgress = 1f
        )
        // 同时喂给 AIDirector（用于无语音时说话）
        aiDirector.onMusicDataReceived(
            genre = "pop",
            energy = 0.6f,
            beatConfidence = 0.5f,
            harmonicKey = null,
            bpmEstimate = null
        )
    }

    private fun analyzeOnlineSong(song: OnlineSong) {
        aiDirector.onSongChanged(song.id, song.name)
        soundAnalyzer.setMusicInfo(song.name, song.artist)

        // 记录播放
        analyticsManager.trackPlay(
            userId = currentUser.value?.id,
            songId = song.id,
            songName = song.name,
            source = "online",
            platform = song.platform
        )

        // 后台分析
        viewModelScope.launch {
            // 1. 先查 Room 缓存
            val cached = analysisRepository.getOnline(song.id, song.platform)
            if (cached != null) {
                aiDirector.onMusicDataReceived(
                    genre = cached.genre,
                    energy = cached.pitch?.toFloat()?.let { it / 500f } ?: 0.6f,
                    beatConfidence = cached.beatConfidence.toFloat(),
                    harmonicKey = null,
                    bpmEstimate = null
                )
                soundAnalyzer.onMusicData(
                    genre = cached.genre,
                    energy = cached.pitch?.toFloat()?.let { it / 500f } ?: 0.6f,
                    beatConfidence = cached.beatConfidence.toFloat(),
                    harmonicKey = null,
                    bpm = null,
                    analysisProgress = 1f
                )
                // This leaves only the launched coroutine. On a cache miss, nothing more is fed to
                // the director or the analyzer.
                return@launch
            }

            // 2. 后端不需要预成品（终极架构下音乐已在云端，自动分析走 SoundAnalyzer 时序逻辑）

            // 3. 终极架构：本地不需要音频信号分析（音乐已在云端）
        }
    }

    fun clearAccountError() {
        _accountError.value = null
    }

    // ========== 跟踪收听行为 ==========
    fun trackSongPlayed() {
        accountRepository.incrementSongsPlayed()
    }

    fun trackListenTime(milliseconds: Long) {
        accountRepository.addListenTime(milliseconds)
    }

    /**
     * 发送活跃度心跳到后端
     */
    fun sendHeartbeat() {
        viewModelScope.launch {
            val isPlaying = playerController.isPlaying.value
            // A local song's title wins over an online song's name. The source comes only from an
            // online song.
            val songTitle = playerController.currentSong.value?.title
                ?: playerController.currentOnlineSong.value?.name
            val songSource = playerController.currentOnlineSong.value?.platform
            accountRepository.sendHeartbeat(isPlaying, songTitle, songSource)
        }
    }

    // ========== 下载管理 ==========
    fun setDownloadDir(dir: String) {
        // The directory is persisted first, then applied to the live download manager.
        appPreferences.downloadDir = dir
        downloadManager.setDownloadDir(dir)
    }

    suspend fun checkAvailableQualities(song: OnlineSong): List<Pair<String, String>> {
        return downloadManager.checkAvailableQualities(song)
    }

    fun downloadSong(song: OnlineSong, quality: String) {
        downloadManager.download(song, quality)
        // 记录下载分析
        analyticsManager.trackDownload(
            userId = currentUser.value?.id,
            songName = song.name,
            quality = quality
        )
    }

    /**
     * Every song is queued at the same quality. Unlike downloadSong, no analytics event is
     * recorded here.
     */
    fun batchDownload(songs: List<OnlineSong>, quality: String) {
        songs.forEach { downloadManager.download(it, quality) }
    }

    fun batchDownloadAutoBest(songs: List<OnlineSong>) {
        // This runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch { autoBestDownload(songs) }
    }

    fun cancelDownload(taskId: String) {
        downloadManager.cancelDownload(taskId)
    }

    fun clearCompletedDownloads() {
        downloadManager.clearCompleted()
    }

    fun isDownloaded(song: OnlineSong): Boolean {
        return downloadManager.isDownloaded(song)
    }

    // ========== 公告相关 ==========
    private val _latestAnnouncement = MutableStateFlow<Announcement?>(null)
    val latestAnnouncement: StateFlow<Announcement?> = _latestAnnouncement.asStateFlow()

    private val _allAnnouncements = MutableStateFlow<List<Announcement>>(emptyList())
    val allAnnouncements: StateFlow<List<Announcement>> = _allAnnouncements.asStateFlow()

    private val _isLoadingAnnouncements = MutableStateFlow(false)
    val isLoadingAnnouncements: StateFlow<Boolean> = _isLoadingAnnouncements.asStateFlow()

    /**
     * 获取最新公告
     */
    fun fetchLatestAnnouncement() {
        viewModelScope.launch {
            try {
                android.util.Log.d("MusicViewModel", "Fetching latest announcement...")
                val response = accountRepository.getLatestAnnouncement()
                android.util.Log.d("MusicViewModel", "Announcement response: code=${response.code}, data=${response.data}")
                // Only a 200 response with data replaces the value. Any other response keeps the
                // previous announcement.
                if (response.code == 200 && response.data != null) {
                    _latestAnnouncement.value = response.data
                    android.util.Log.d("MusicViewModel", "Announcement set: ${response.data.title}")
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicViewModel", "Failed to fetch announcement: ${e.message}", e)
            }
        }
    }

    /**
     * 获取所有公告
     */
    fun fetchAllAnnouncements() {
        viewModelScope.launch {
            _isLoadingAnnouncements.value = true
            try {
                val response = accountRepository.getAllAnnouncements()
                if (response.code == 200 && response.data != null) {
                    _allAnnouncements.value = response.data
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicViewModel", "Failed to fetch announcements: ${e.message}")
            } finally {
                // The loading flag is reset even when the request throws.
                _isLoadingAnnouncements.value = false
            }
        }
    }

    /**
     * 关闭公告弹窗
     */
    fun dismissAnnouncement() {
        // This clears only the in-memory value. Nothing is persisted, so the same announcement
        // returns on the next fetch unless markAnnouncementDismissed was called.
        val announcement = _latestAnnouncement.value
        if (announcement != null) {
            _latestAnnouncement.value = null
        }
    }

    /**
     * 检查是否应该显示公告弹窗
     */
    fun shouldShowAnnouncement(announcementId: Long): Boolean {
        // Dismissal is stored per id under "dismissed_<id>". An id never seen defaults to not
        // dismissed, so it is shown.
        val prefs = getApplication<Application>().getSharedPreferences("announcements", Context.MODE_PRIVATE)
        return !prefs.getBoolean("dismissed_$announcementId", false)
    }

    /**
     * 标记公告已关闭
     */
    fun markAnnouncementDismissed(announcementId: Long) {
        val prefs = getApplication<Application>().getSharedPreferences("announcements", Context.MODE_PRIVATE)
        // apply() writes in the background. The in-memory announcement is cleared right away,
        // either way.
        prefs.edit().putBoolean("dismissed_$announcementId", true).apply()
        _latestAnnouncement.value = null
    }

    // ========== 消息相关 ==========
    private val _inbox = MutableStateFlow<List<Message>>(emptyList())
    val inbox: StateFlow<List<Message>> = _inbox.asStateFlow()

    private val _outbox = MutableStateFlow<List<Message>>(emptyList())
    val outbox: StateFlow<List<Message>> = _outbox.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    private val _isLoadingMessages = MutableStateFlow(false)
    val isLoadingMessages: StateFlow<Boolean> = _isLoadingMessages.asStateFlow()

    /**
     * 获取收件箱和发件箱消息
     */
    fun fetchMessages() {
        // When logged out, this returns before loading starts and leaves the previous inbox,
        // outbox and unread count as they were.
        if (!isLoggedIn.value) {
            android.util.Log.d("MusicViewModel", "fetchMessages: User not logged in")
            return
        }
        viewModelScope.launch {
            _isLoadingMessages.value = true
            try {
                android.util.Log.d("MusicViewModel", "Fetching messages...")
                val response = accountRepository.getMessages()
                android.util.Log.d("MusicViewModel", "Messages response: code=${response.code}, inbox=${response.data?.inbox?.size}, outbox=${response.data?.outbox?.size}")
                if (response.code == 200 && response.data != null) {
                    // A null list in the response becomes empty instead of keeping old messages.
                    _inbox.value = response.data.inbox ?: emptyList()
                    _outbox.value = response.data.outbox ?: emptyList()
                    _unreadCount.value = response.data.unreadCount
                    android.util.Log.d("MusicViewModel", "Messages set: inbox=${_inbox.value.size}, outbox=${_outbox.value.size}, unread=${_unreadCount.value}")
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicViewModel", "Failed to fetch messages: ${e.message}", e)
            } finally {
                // The loading flag is reset in finally, so a failed request never leaves it stuck
                // at true.
                _isLoadingMessages.value = false
            }
        }
    }

}
