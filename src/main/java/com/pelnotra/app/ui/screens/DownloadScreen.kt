package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.data.download.DownloadStatus
import com.pelnotra.app.ui.navigation.PopBackStackAction
import com.pelnotra.app.ui.theme.appleMusicRed
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/** 下载管理: every task of the download queue with its state; cancel one, clear the completed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadScreen(viewModel: MusicViewModel, navController: NavHostController) {
    val downloadQueue by viewModel.downloadQueue.collectAsState()
    val currentDownload by viewModel.currentDownload.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("下载管理") },
                navigationIcon = {
                    IconButton(onClick = PopBackStackAction(navController)) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TextButton(
                        onClick = { viewModel.clearCompletedDownloads() },
                        enabled = downloadQueue.any { it.status == DownloadStatus.COMPLETED }
                    ) { Text("清除已完成") }
                }
            )
        }
    ) { paddingValues ->
        if (downloadQueue.isEmpty()) {
            Text("暂无下载任务", modifier = Modifier.padding(paddingValues).padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            items(downloadQueue, key = { it.id }) { task ->
                // The running task's progress comes from currentDownload, the others' from the queue.
                val progress = if (task.id == currentDownload?.id) currentDownload?.progress ?: task.progress else task.progress
                ListItem(
                    headlineContent = { Text(task.song.name) },
                    supportingContent = {
                        Column {
                            Text("${task.song.artist} · ${task.quality} · " + when (task.status) {
                                DownloadStatus.PENDING -> "等待中"
                                DownloadStatus.DOWNLOADING -> "下载中 ${(progress * 100).toInt()}%"
                                DownloadStatus.COMPLETED -> "已完成"
                                DownloadStatus.FAILED -> "失败: ${task.error ?: ""}"
                                DownloadStatus.CANCELLED -> "已取消"
                            })
                            if (task.status == DownloadStatus.DOWNLOADING) {
                                LinearProgressIndicator(progress = { progress }, color = appleMusicRed, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                            }
                        }
                    },
                    trailingContent = {
                        if (task.status == DownloadStatus.PENDING || task.status == DownloadStatus.DOWNLOADING) {
                            IconButton(onClick = { viewModel.cancelDownload(task.id) }) {
                                Icon(Icons.Default.Close, contentDescription = "取消下载")
                            }
                        }
                    }
                )
            }
        }
    }
}
