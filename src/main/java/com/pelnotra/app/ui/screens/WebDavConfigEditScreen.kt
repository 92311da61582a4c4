/*
 * Form for adding or editing a WebDAV config. Each field lives in a remembered MutableState keyed
 * on the config id, so switching to another config reseeds the form from it. The state holders
 * themselves, not their values, go to WebDavConfigEditSaveAction in the top bar and to
 * WebDavConfigEditListContent in the body, which therefore read the current text when used. The
 * small composables after it are the section header, the spacer and the hint.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.data.entity.WebDavConfig

/**
 * 新建或编辑 WebDAV 配置。config 为 null 时新建。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebDavConfigEditScreen(
    config: WebDavConfig?,
    isTesting: Boolean,
    testResult: Boolean?,
    onSave: (WebDavConfig) -> Unit,
    onTestConnection: (WebDavConfig) -> Unit,
    onBack: () -> Unit
) {
    // The form starts from the saved config once per config id.
    val name = remember(config?.id) { mutableStateOf(config?.name ?: "") }
    val serverUrl = remember(config?.id) { mutableStateOf(config?.serverUrl ?: "") }
    val username = remember(config?.id) { mutableStateOf(config?.username ?: "") }
    val password = remember(config?.id) { mutableStateOf(config?.password ?: "") }
    // This state is not keyed, so its value survives a change of config id. It starts hidden.
    val showPassword = remember { mutableStateOf(false) }
    // A new config starts at "/".
    val musicPath = remember(config?.id) { mutableStateOf(config?.musicPath ?: "/") }

    // Both helper objects are built and then invoked at once with the surrounding receiver: the
    // RowScope of the app bar actions and the LazyListScope of the column.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (config == null) "添加 WebDAV" else "编辑 WebDAV") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    WebDavConfigEditSaveAction(config, onSave, name, serverUrl, username, password, musicPath) {
                        Text("保存")
                    }(this)
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The test state is handed to the list content, so the test's progress and result
            // appear inside the form's list.
            WebDavConfigEditListContent(name, serverUrl, username, password, showPassword, musicPath, testResult, config, onTestConnection, isTesting)(this)
        }
    }
}

@Composable
internal fun WebDavConfigHeader() {
    Text("服务器信息", style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun WebDavFooterItem() {
    // This adds 8dp on top of the 12dp list spacing.
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
internal fun WebDavFooterHintItem() {
    // The hint only advises the user; nothing in this file checks the URL scheme.
    Text(
        "服务器地址需以 http:// 或 https:// 开头；保存前可先测试连接。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
