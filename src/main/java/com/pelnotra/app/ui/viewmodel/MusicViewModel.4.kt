package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.api.Poll
import com.pelnotra.app.data.api.PollApi
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.OnlineMusicRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file holds one section of MusicViewModel: it covers poll loading and voting,
// lyric loading and parsing, and the music scanning flow with scan folder management.
// Members used here but declared in other sections of the class:
//   val scanFolders: StateFlow<Set<String>>
//   val currentUser: StateFlow<UserInfo>
//   val albums: StateFlow<List<Album>>
//   val artists: StateFlow<List<Artist>>
class MusicViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MusicRepository(application)
    private val onlineRepository = OnlineMusicRepository()
    private val appPreferences = AppPreferences(application)

    // 专辑和艺人列表
    private val _albums = MutableStateFlow<List<Album>>(emptyList())
    private val _artists = MutableStateFlow<List<Artist>>(emptyList())
    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    // 活跃投票状态（用户未投票的投票）
    private val _activePoll = MutableStateFlow<Poll?>(null)
    private val _isPollSubmitting = MutableStateFlow(false)
    private val _isScanning = MutableStateFlow(false)

    // ==================== 投票功能 ====================

    /**
     * 加载当前用户应该看到的投票
     */
    private fun loadActivePoll() {
        viewModelScope.launch {
            val userId = currentUser.value?.id
            val result = PollApi.getActivePoll(userId)
            result.onSuccess { poll ->
                // 有投票且用户未投票 → 显示
                if (poll != null && !poll.hasVoted && !appPreferences.hasVotedPoll(poll.id)) {
                    _activePoll.value = poll
                }
            }
        }
    }

    /**
     * 提交投票选择
     */
    fun submitPollVote(pollId: Int, selectedOptions: List<Int>) {
        val currentUserId = currentUser.value?.id ?: return
        viewModelScope.launch {
            _isPollSubmitting.value = true
            val result = PollApi.submitVote(pollId, currentUserId, selectedOptions)
            result.onSuccess {
                // The local record is saved first, so a later loadActivePoll will not show this
                // poll again.
                appPreferences.addVotedPollId(pollId)
                _activePoll.value = null  // 关闭投票弹窗
            }
            result.onFailure { e ->
                Log.e("MusicViewModel", "投票失败: ${e.message}")
            }
            _isPollSubmitting.value = false
        }
    }

    /**
     * 关闭投票弹窗（不投票）
     */
    fun dismissPoll() {
        // Nothing is recorded here, so the next loadActivePoll may show the same poll again.
        _activePoll.value = null
    }

    /**
     * 加载在线歌曲歌词（通过歌曲对象直接请求）
     */
    private fun loadOnlineLyrics(song: OnlineSong) {
        viewModelScope.launch {
            val result = onlineRepository.getLyrics(song)
            if (result.isSuccess) {
                _lyrics.value = result.getOrThrow()
            } else {
                // Clearing on failure keeps the previous song's lyrics from staying on screen.
                _lyrics.value = emptyList()
            }
        }
    }

    /**
     * 加载 WebDAV 歌曲元数据
     */
    private fun loadWebDavSongMetadata(song: WebDavSong) {
        viewModelScope.launch {
            com.pelnotra.app.player.WebDavDataSource.fetchMetadata(song, this@MusicViewModel)
        }
    }

    /**
     * 加载 WebDAV 歌曲的在线歌词
     */
    private fun loadOnlineLyricsForWebDav(song: WebDavSong) {
        viewModelScope.launch {
            com.pelnotra.app.player.WebDavDataSource.fetchOnlineLyrics(song, this@MusicViewModel)
        }
    }

    /**
     * 解析 LRC 格式歌词
     * 格式: [00:01.50]歌词内容
     */
    private fun parseLrcLyrics(lrcText: String): List<LyricLine> {
        val lyrics = mutableListOf<LyricLine>()
        // Only the first timestamp on a line is read, and later tags stay in the text. Minutes and
        // seconds need exactly two digits, so a line like [1:02.50] is skipped.
        val regex = Regex("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})](.*)")

        lrcText.lines().forEach { line ->
            val match = regex.find(line)
            if (match != null) {
                val minutesStr = match.groupValues[1]
                val secondsStr = match.groupValues[2]
                val millisStr = match.groupValues[3]  // 可能是2或3位

                val minutes = minutesStr.toLongOrNull() ?: 0L
                val seconds = secondsStr.toLongOrNull() ?: 0L

                // 处理毫秒：2位需要乘以10，3位直接使用
                val millis = when (millisStr.length) {
                    // Two digits are hundredths and three are milliseconds. For example, "50"
                    // becomes 500 ms and "500" stays 500 ms.
                    2 -> millisStr.toLongOrNull()?.times(10) ?: 0L
                    3 -> millisStr.toLongOrNull() ?: 0L
                    else -> 0L
                }

                val text = match.groupValues[4].trim()
                // Lines that hold only a timestamp are dropped.
                if (text.isNotEmpty()) {
                    // For example, [01:02.50] gives 60000 + 2000 + 500 = 62500 ms.
                    val timeMs = minutes * 60 * 1000 + seconds * 1000 + millis
                    lyrics.add(LyricLine(timeMs, text))
                }
            }
        }

        // Lines may appear out of order in the file. The sort is stable, so lines with equal times
        // keep their file order.
        return lyrics.sortedBy { it.timeMs }
    }

    // 扫描音乐
    fun scanMusic() {
        viewModelScope.launch {
            try {
                _isScanning.value = true
                println("开始扫描音乐...")

                // 先手动扫描自定义文件夹（如果有）
                if (scanFolders.value.isNotEmpty()) {
                    println("触发系统扫描自定义文件夹...")
                    scanFolders.value.forEach { folder ->
                        try {
                            repository.scanFolder(folder)
                        } catch (e: Exception) {
                            println("扫描文件夹失败: $folder - ${e.message}")
                        }
                    }
                    // 等待系统扫描完成
                    delay(2000)
                }

                // 扫描音乐并返回找到的歌曲数量
                val count = repository.scanMusic(scanFolders.value)
                println("扫描完成，找到 $count 首歌曲")

                // 重新加载专辑和艺人
                _albums.value = repository.getAlbums()
                _artists.value = repository.getArtists()
                _isScanning.value = false
            } catch (e: Exception) {
                println("扫描失败: ${e.message}")
                e.printStackTrace()
                // Both paths reset the flag so the scanning state cannot stay stuck.
                _isScanning.value = false
            }
        }
    }

    // 添加扫描文件夹
    fun addScanFolder(path: String) {
        // This only updates preferences. No rescan is started.
        appPreferences.addScanFolder(path)
    }

    // 移除扫描文件夹
    fun removeScanFolder(path: String) {
        appPreferences.removeScanFolder(path)
    }

}
