package com.pelnotra.app.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.R
import com.pelnotra.app.data.api.AppLink
import com.pelnotra.app.data.download.QuotaManager
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.theme.ThemeMode
import com.pelnotra.app.ui.viewmodel.MusicViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设置页：列表由 SettingsLazyListContent 给出，这里持有它的状态并显示它打开的对话框。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: MusicViewModel,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onScanMusic: () -> Unit,
    isScanning: Boolean,
    songCount: Int,
    scanFolders: Set<String>,
    onAddFolder: () -> Unit,
    onRemoveFolder: (String) -> Unit,
    onMenuClick: (() -> Unit)? = null,
    bottomPadding: Dp = 0.dp,
    navController: NavHostController
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val onlineEnabled by viewModel.onlineEnabled.collectAsState()
    val exportImportMessage by viewModel.exportImportMessage.collectAsState()
    val navigationMode by viewModel.navigationMode.collectAsState()
    val searchTabEnabled by viewModel.searchTabEnabled.collectAsState()
    val webDavEnabled by viewModel.webDavEnabled.collectAsState()
    val apiBaseUrl by viewModel.apiBaseUrl.collectAsState()
    val playbackQuality by viewModel.playbackQuality.collectAsState()
    val importingPlaylist by viewModel.importingPlaylist.collectAsState()
    val importError by viewModel.importError.collectAsState()
    val downloadDir by viewModel.downloadDir.collectAsState()
    val isExporting by viewModel.isExporting.collectAsState()
    val isImportingDesktop by viewModel.isImportingDesktop.collectAsState()
    val unreadCount by viewModel.unreadCount.collectAsState()
    val currentVersion by viewModel.currentVersion.collectAsState()
    val bottomNavOrder by viewModel.bottomNavOrder.collectAsState()
    val allAnnouncements by viewModel.allAnnouncements.collectAsState()

    val showFolderDialog = remember { mutableStateOf(false) }
    val showThemeDialog = remember { mutableStateOf(false) }
    val showNavigationModeDialog = remember { mutableStateOf(false) }
    val showBottomNavOrderDialog = remember { mutableStateOf(false) }
    val pendingOnlineEnable = remember { mutableStateOf(false) }
    val showSupportDialog = remember { mutableStateOf(false) }
    val showApiDialog = remember { mutableStateOf(false) }
    val showQualityDialog = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    val showDownloadDirDialog = remember { mutableStateOf(false) }
    val showRedeemDialog = remember { mutableStateOf(false) }
    val showAnnouncementHistory = remember { mutableStateOf(false) }
    val quotaDailyFree = remember { mutableStateOf<Int?>(null) }
    val quotaExtra = remember { mutableStateOf<Int?>(null) }
    val quotaUsedToday = remember { mutableStateOf<Int?>(null) }
    val quotaRemaining = remember { mutableStateOf<Int?>(null) }
    // No source of dynamic links exists, so the built-in entries show.
    val isLoadingLinks = remember { mutableStateOf(false) }
    val dynamicLinks = remember { mutableStateOf<List<AppLink>>(emptyList()) }
    val quotaManager = remember { QuotaManager(context) }

    // 配额只在登录且开启在线功能时显示，此时刷新
    LaunchedEffect(isLoggedIn, onlineEnabled) {
        if (isLoggedIn && onlineEnabled) {
            val showQuota = { info: com.pelnotra.app.data.api.QuotaInfo ->
                quotaDailyFree.value = info.dailyFree
                quotaExtra.value = info.extra
                quotaUsedToday.value = info.usedToday
                quotaRemaining.value = info.remaining
            }
            showQuota(quotaManager.getCachedOrDefaultQuotaInfo())
            quotaManager.refreshQuotaInfo().onSuccess(showQuota)
        }
    }
    LaunchedEffect(isLoggedIn) { if (isLoggedIn) viewModel.fetchUnreadCount() }

    // 导出：选择保存位置后写入 JSON
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            val json = viewModel.exportPlaylistsToJson()
            if (json != null) {
                context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
                Toast.makeText(context, "歌单已导出", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // 导入：读取所选 JSON 文件
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val json = context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            if (json != null) viewModel.importPlaylistsFromJson(json) { }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    onMenuClick?.let { IconButton(onClick = it) { Icon(Icons.Default.Menu, contentDescription = "菜单") } }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(bottom = bottomPadding)
        ) {
            SettingsLazyListContent(
                isLoggedIn = isLoggedIn,
                onlineEnabled = onlineEnabled,
                exportImportMessage = exportImportMessage,
                username = currentUser?.username ?: "",
                onAccountClick = { navController.navigate(Screen.Account.route) },
                songCount = songCount,
                isScanning = isScanning,
                onScanMusic = onScanMusic,
                scanFolders = scanFolders,
                showFolderDialog = showFolderDialog,
                themeMode = themeMode,
                showThemeDialog = showThemeDialog,
                navigationMode = navigationMode,
                showNavigationModeDialog = showNavigationModeDialog,
                showBottomNavOrderDialog = showBottomNavOrderDialog,
                searchTabEnabled = searchTabEnabled,
                onSearchTabEnabledChange = viewModel::setSearchTabEnabled,
                onOnlineEnabledChange = viewModel::setOnlineEnabled,
                pendingOnlineEnable = pendingOnlineEnable,
                showSupportDialog = showSupportDialog,
                webDavEnabled = webDavEnabled,
                onWebDavEnabledChange = viewModel::setWebDavEnabled,
                apiBaseUrl = apiBaseUrl,
                showApiDialog = showApiDialog,
                playbackQuality = playbackQuality,
                showQualityDialog = showQualityDialog,
                showImportDialog = showImportDialog,
                isImporting = importingPlaylist,
                onDownloadManagerClick = { navController.navigate(Screen.Download.route) },
                downloadDir = downloadDir,
                showDownloadDirDialog = showDownloadDirDialog,
                quotaDailyFree = quotaDailyFree,
                quotaExtra = quotaExtra,
                quotaUsedToday = quotaUsedToday,
                quotaRemaining = quotaRemaining,
                showRedeemDialog = showRedeemDialog,
                onExportPlaylists = { exportLauncher.launch("playlists.json") },
                isExportingPlaylists = isExporting,
                onImportPlaylists = { importLauncher.launch(arrayOf("application/json", "text/plain")) },
                isImportingPlaylists = isImportingDesktop,
                onClearExportImportMessage = viewModel::clearExportImportMessage,
                onFloatingLyricsSettingsClick = { navController.navigate(Screen.FloatingLyricsSettings.route) },
                onLoadAnnouncements = viewModel::fetchAllAnnouncements,
                unreadMessageCount = unreadCount,
                onMessagesClick = { navController.navigate(Screen.Messages.route) },
                showAnnouncementHistory = showAnnouncementHistory,
                isLoadingLinks = isLoadingLinks,
                context = context,
                dynamicLinks = dynamicLinks,
                currentVersion = currentVersion,
                onCheckUpdate = viewModel::checkForUpdate
            )(this)
        }
    }

    if (showFolderDialog.value) {
        AlertDialog(
            onDismissRequest = { showFolderDialog.value = false },
            title = { Text("扫描文件夹") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                    if (scanFolders.isEmpty()) item { Text("未设置文件夹，扫描全部音乐") }
                    items(scanFolders.toList()) { folder ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(folder, modifier = Modifier.weight(1f))
                            IconButton(onClick = { onRemoveFolder(folder) }) { Icon(Icons.Default.Delete, contentDescription = "移除") }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = onAddFolder) { Text("添加文件夹") } },
            dismissButton = { TextButton(onClick = { showFolderDialog.value = false }) { Text("关闭") } }
        )
    }

    if (showThemeDialog.value) {
        ChoiceDialog(
            title = stringResource(R.string.theme),
            options = listOf(
                stringResource(R.string.light_mode) to SelectLightThemeAction(onThemeModeChange, showThemeDialog),
                stringResource(R.string.dark_mode) to { onThemeModeChange(ThemeMode.DARK); showThemeDialog.value = false },
                stringResource(R.string.system_mode) to { onThemeModeChange(ThemeMode.SYSTEM); showThemeDialog.value = false }
            ),
            selected = themeMode.ordinal,
            onDismiss = HideThemeDialogAction(showThemeDialog)
        )
    }

    if (showNavigationModeDialog.value) {
        val close = { showNavigationModeDialog.value = false }
        ChoiceDialog(
            title = "导航模式",
            options = listOf(
                "底部导航栏" to { viewModel.setNavigationMode("bottom"); close() },
                "侧边抽屉" to { viewModel.setNavigationMode("drawer"); close() }
            ),
            selected = if (navigationMode == "drawer") 1 else 0,
            onDismiss = close
        )
    }

    if (showBottomNavOrderDialog.value) {
        BottomNavOrderDialog(bottomNavOrder, viewModel::setBottomNavOrder) { showBottomNavOrderDialog.value = false }
    }

    if (showSupportDialog.value) {
        // 开启在线功能需确认；取消则撤销待开启状态
        val cancel = {
            pendingOnlineEnable.value = false
            showSupportDialog.value = false
        }
        AlertDialog(
            onDismissRequest = cancel,
            title = { Text("启用在线功能") },
            text = { Text("在线功能由服务器提供，开启后可搜索、播放和下载在线音乐。") },
            confirmButton = {
                TextButton(onClick = {
                    if (pendingOnlineEnable.value) viewModel.setOnlineEnabled(true)
                    cancel()
                }) { Text("开启") }
            },
            dismissButton = { TextButton(onClick = cancel) { Text("取消") } }
        )
    }

    if (showApiDialog.value) {
        TextInputDialog("音乐 API 地址", apiBaseUrl, showApiDialog) { viewModel.setApiBaseUrl(it.trim()) }
    }

    if (showQualityDialog.value) {
        val close = { showQualityDialog.value = false }
        ChoiceDialog(
            title = "播放音质",
            options = AppPreferences.PLAYBACK_QUALITY_OPTIONS.map { (value, label) -> label to { viewModel.setPlaybackQuality(value); close() } },
            selected = AppPreferences.PLAYBACK_QUALITY_OPTIONS.indexOfFirst { it.first == playbackQuality },
            onDismiss = close
        )
    }

    if (showImportDialog.value) {
        val platform = remember { mutableStateOf(MusicPlatform.entries.first()) }
        val playlistId = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showImportDialog.value = false },
            title = { Text("导入平台歌单") },
            text = {
                Column {
                    MusicPlatform.entries.forEach { p ->
                        Row(modifier = Modifier.clickable { platform.value = p }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = platform.value == p, onClick = { platform.value = p })
                            Text(p.displayName)
                        }
                    }
                    OutlinedTextField(value = playlistId.value, onValueChange = { playlistId.value = it }, label = { Text("歌单 ID") }, singleLine = true)
                    importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.clearImportError()
                        viewModel.importPlaylistFromPlatform(platform.value, playlistId.value.trim()) { name ->
                            Toast.makeText(context, "已导入歌单「$name」", Toast.LENGTH_SHORT).show()
                            showImportDialog.value = false
                        }
                    },
                    enabled = playlistId.value.isNotBlank() && !importingPlaylist
                ) { Text("导入") }
            },
            dismissButton = { TextButton(onClick = { showImportDialog.value = false }) { Text("取消") } }
        )
    }

    if (showDownloadDirDialog.value) {
        TextInputDialog("下载目录", downloadDir, showDownloadDirDialog) { viewModel.setDownloadDir(it.trim()) }
    }

    if (showRedeemDialog.value) {
        TextInputDialog("兑换码", "", showRedeemDialog) { code ->
            // The toasts below need the main thread, whatever dispatcher the scope resumes on.
            scope.launch(Dispatchers.Main) {
                quotaManager.redeemCode(code.trim())
                    .onSuccess { info ->
                        quotaDailyFree.value = info.dailyFree
                        quotaExtra.value = info.extra
                        quotaUsedToday.value = info.usedToday
                        quotaRemaining.value = info.remaining
                        Toast.makeText(context, "兑换成功", Toast.LENGTH_SHORT).show()
                    }
                    .onFailure { Toast.makeText(context, it.message ?: "兑换失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    if (showAnnouncementHistory.value) {
        AlertDialog(
            onDismissRequest = { showAnnouncementHistory.value = false },
            title = { Text("历史公告") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    if (allAnnouncements.isEmpty()) item { Text("暂无公告") }
                    items(allAnnouncements) { announcement ->
                        Column(modifier = Modifier.padding(vertical = 6.dp)) {
                            Text(announcement.title, style = MaterialTheme.typography.titleSmall)
                            Text(announcement.content, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAnnouncementHistory.value = false }) { Text("关闭") } }
        )
    }
}

/** 单选对话框：选中一项即执行它的动作。 */
@Composable
private fun ChoiceDialog(title: String, options: List<Pair<String, () -> Unit>>, selected: Int, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                options.forEachIndexed { index, (label, onSelect) ->
                    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = index == selected, onClick = onSelect)
                        Text(label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 文本输入对话框：确定时交出输入内容并关闭。 */
@Composable
private fun TextInputDialog(title: String, initial: String, show: MutableState<Boolean>, onConfirm: (String) -> Unit) {
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(title) },
        text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(text.value)
                show.value = false
            }, enabled = text.value.isNotBlank()) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("取消") } }
    )
}

/** 底部菜单排序：上下移动后保存。 */
@Composable
private fun BottomNavOrderDialog(order: List<String>, onSave: (List<String>) -> Unit, onDismiss: () -> Unit) {
    val items = remember { mutableStateOf(order) }
    val labels = mapOf("library" to "音乐库", "search" to "搜索", "online" to "在线", "playlist" to "歌单", "webdav" to "网盘", "settings" to "设置")
    fun move(from: Int, to: Int) {
        items.value = items.value.toMutableList().apply { add(to, removeAt(from)) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("底部菜单排序") },
        text = {
            Column {
                items.value.forEachIndexed { index, id ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(labels[id] ?: id, modifier = Modifier.weight(1f))
                        IconButton(onClick = { move(index, index - 1) }, enabled = index > 0) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移") }
                        IconButton(onClick = { move(index, index + 1) }, enabled = index < items.value.size - 1) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下移") }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(items.value)
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
