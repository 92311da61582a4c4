package com.pelnotra.app.ui.viewmodel

import android.util.Log

import androidx.lifecycle.viewModelScope

import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.data.webdav.WebDavMetadataReader

import kotlinx.coroutines.launch

/**
 * Reads tags from the remote file, pushes them to the player, then sets lyrics: embedded text
 * first, online search otherwise.
 */
fun MusicViewModel.loadWebDavSongMetadata(song: WebDavSong) {
    viewModelScope.launch {
        try {
            Log.d("MusicViewModel", "Loading metadata for WebDAV song: ${song.title}")

            // 获取 WebDAV 配置
            val config = webDavRepository.getConfig(song.configId)
            // Without a config there are no credentials, so nothing is read and the lyrics are
            // left as they were.
            if (config == null) {
                Log.e("MusicViewModel", "Config not found for WebDAV song")
                return@launch
            }

            val cacheDir = getApplication<MusicPlayerApp>().cacheDir
            val metadataResult = WebDavMetadataReader.readMetadata(
                song.fileUrl,
                config.username,
                config.password,
                cacheDir
            )

            // Each tag replaces the stored field only when present, and a duration of zero or less
            // keeps the old one. If the read fails, the online search still runs with the
            // unchanged song.
            metadataResult.onSuccess { metadata ->
                // 保存封面到缓存
                val coverPath = metadata.coverData?.let { coverData ->
                    WebDavMetadataReader.saveCoverToCache(coverData, cacheDir, song.id)
                }

                // 更新歌曲信息
                val updatedSong = song.copy(
                    title = metadata.title ?: song.title,
                    artist = metadata.artist ?: song.artist,
                    album = metadata.album ?: song.album,
                    duration = if (metadata.duration > 0) metadata.duration else song.duration,
                    coverUrl = coverPath ?: song.coverUrl
                )

                // 更新播放器中的 WebDAV 歌曲信息
                playerController.updateCurrentWebDavSong(updatedSong)

                Log.d("MusicViewModel", "Updated WebDAV song metadata: ${updatedSong.title} by ${updatedSong.artist}")

                // 处理内嵌歌词
                if (!metadata.lyrics.isNullOrBlank()) {
                    // Text that parses to no lines also falls back to the online search, which
                    // uses the updated title and artist.
                    val embeddedLyrics = parseLrcLyrics(metadata.lyrics)
                    if (embeddedLyrics.isNotEmpty()) {
                        _lyrics.value = embeddedLyrics
                        Log.d("MusicViewModel", "Loaded ${embeddedLyrics.size} embedded lyrics lines")
                    } else {
                        // 内嵌歌词解析失败，尝试获取在线歌词
                        loadOnlineLyricsForWebDav(updatedSong)
                    }
                } else {
                    // 没有内嵌歌词，获取在线歌词
                    loadOnlineLyricsForWebDav(updatedSong)
                }
            }.onFailure { error ->
                Log.e("MusicViewModel", "Failed to read WebDAV metadata: ${error.message}")
                // 即使失败也尝试获取在线歌词
                loadOnlineLyricsForWebDav(song)
            }
        } catch (e: Exception) {
            // The online search runs in its own coroutine, so its errors are not caught here.
            Log.e("MusicViewModel", "Error loading WebDAV song metadata: ${e.message}")
            _lyrics.value = emptyList()
        }
    }
}
