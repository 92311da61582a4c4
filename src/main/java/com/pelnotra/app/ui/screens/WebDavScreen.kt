/*
 * Lists the saved WebDAV connections with cards for enabling, testing, editing, browsing and
 * deleting them. It links to the Navidrome servers and to the add form. The configs, the last test
 * result and the error come from view model flows. Navigation to the edit and browser screens goes
 * through route builders with the config id. Deletion is two-step: a card's delete stores its
 * config in a local state, the dialog shows while that state is non-null, and the confirm action
 * receives the view model's delete function together with that state.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * WebDAV 连接列表：启用/禁用、测试、删除（需确认）、编辑与浏览。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebDavScreen(
    viewModel: MusicViewModel,
    onMenuClick: (() -> Unit)? = null,
    bottomPadding: Dp = 0.dp,
    navController: NavHostController
) {
    val configs by viewModel.webDavConfigs.collectAsState()
    val testResult by viewModel.webDavTestResult.collectAsState()
    val error by viewModel.webDavError.collectAsState()
    // This holds the config awaiting confirmation; null means no dialog.
    val showDeleteDialog = remember { mutableStateOf<WebDavConfig?>(null) }
    // A route without an id opens the form for a new config.
    val onAddConfig = { navController.navigate(Screen.WebDavConfigEdit.createRoute()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("WebDAV") },
                navigationIcon = {
                    onMenuClick?.let { IconButton(onClick = it) { Icon(Icons.Default.Menu, contentDescription = "菜单") } }
                },
                actions = {
                    // Nothing else leads to the Navidrome servers, which sit beside the WebDAV connections.
                    TextButton(onClick = { navController.navigate(Screen.Navidrome.route) }) { Text("Navidrome") }
                    IconButton(onClick = onAddConfig) { Icon(Icons.Default.Add, contentDescription = "添加 WebDAV 连接") }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp + bottomPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The outcome of the last test (or the last error) is shown above the list.
            if (testResult == true) {
                // Success takes precedence over an error. A false result with no error shows
                // nothing.
                item { Text("连接成功！", color = MaterialTheme.colorScheme.primary) }
            } else if (error != null) {
                item { Text(error ?: "", color = MaterialTheme.colorScheme.error) }
            }
            // An empty list shows only the empty-state item, with its add action.
            if (configs.isEmpty()) {
                item { with(WebDavEmptyStateItem(onAddConfig)) { Content() } }
            } else {
                // When WebDavConfigIdKey gives null, the index becomes the key, and such an item
                // loses its identity when the list shifts.
                items(
                    count = configs.size,
                    key = { index -> WebDavConfigIdKey(configs[index]) ?: index },
                    contentType = WebDavItemContentTypeAt(NullContentType, configs)
                ) { index ->
                    WebDavConfigItemContent(
                        items = configs,
                        index = index,
                        onEditConfig = { navController.navigate(Screen.WebDavConfigEdit.createRoute(it.id)) },
                        onToggleEnabled = { config, enabled -> viewModel.toggleWebDavEnabled(config.id, enabled) },
                        onConnectConfig = { navController.navigate(Screen.WebDavBrowser.createRoute(it.id)) },
                        onTestConnection = { viewModel.testWebDavConnection(it) },
                        showDeleteDialog = showDeleteDialog
                    )
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold and captures the pending config, so its text and
    // the delete target always refer to the same config.
    showDeleteDialog.value?.let { config ->
        AlertDialog(
            onDismissRequest = DismissDeleteDialogAction(showDeleteDialog),
            title = { Text("删除连接") },
            text = { Text("确定要删除「${config.getDisplayName()}」吗？") },
            confirmButton = {
                TextButton(onClick = DeleteConfirmAction(config, viewModel::deleteWebDavConfig, showDeleteDialog)) {
                    // The confirm label uses the error color to mark it as destructive.
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = DismissDeleteDialogAction(showDeleteDialog)) { Text("取消") } }
        )
    }
}

/**
 * The WebDAV card takes its title from getDisplayName.
 */
@Composable
internal fun WebDavConfigCard(
    config: WebDavConfig,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggleEnabled: (Boolean) -> Unit,
    onConnect: () -> Unit,
    onTestConnection: () -> Unit
) = ServerConfigCard(config.getDisplayName(), config.serverUrl, config.isEnabled, onEdit, onDelete, onToggleEnabled, onConnect, onTestConnection)

/**
 * A Navidrome config with an empty name shows its server URL as the title, so the URL appears on
 * both lines.
 */
@Composable
internal fun NavidromeConfigCard(
    config: NavidromeConfig,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggleEnabled: (Boolean) -> Unit,
    onConnect: () -> Unit,
    onTestConnection: () -> Unit
) = ServerConfigCard(config.name.ifEmpty { config.serverUrl }, config.serverUrl, config.isEnabled, onEdit, onDelete, onToggleEnabled, onConnect, onTestConnection)

/** 服务器配置卡片：名称、地址、启用开关与操作按钮。 */
@Composable
private fun ServerConfigCard(
    name: String,
    serverUrl: String,
    isEnabled: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggleEnabled: (Boolean) -> Unit,
    onConnect: () -> Unit,
    onTestConnection: () -> Unit
) {
    // Both config kinds share this layout.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(name, style = MaterialTheme.typography.titleMedium)
                    Text(serverUrl, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The switch only reports the new value; the card shows isEnabled as passed in.
                Switch(checked = isEnabled, onCheckedChange = onToggleEnabled)
            }
            Row {
                // Browsing needs the config enabled. Test, edit and delete stay available either
                // way.
                TextButton(onClick = onConnect, enabled = isEnabled) { Text("浏览") }
                TextButton(onClick = onTestConnection) { Text("测试") }
                TextButton(onClick = onEdit) { Text("编辑") }
                TextButton(onClick = onDelete) { Text("删除") }
            }
        }
    }
}
