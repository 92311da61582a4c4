/*
 * Shows the account page, switching between a logged-out form and a logged-in panel according to
 * the isLoggedIn flow. All account data and progress come from view-model flows. The form text,
 * the current mode and the restore-confirm flag are local state held by remember. One set of three
 * fields serves login, register and password reset, showing only the fields each mode needs and
 * calling the matching view-model method. When logged in, the page shows the profile, listening
 * stats and cloud backup status, with backup, restore (after a confirm dialog) and logout.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 账户：登录、注册、找回密码；登录后显示资料、云备份/恢复与同步状态，可退出登录。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(viewModel: MusicViewModel, navController: NavHostController) {
    // Each flow is collected, so any change recomposes the page. isLoading disables the logged-in
    // buttons and the login and register buttons. The reset button checks only
    // forgotPasswordLoading.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val isLoading by viewModel.accountLoading.collectAsState()
    val error by viewModel.accountError.collectAsState()
    val syncStatus by viewModel.syncStatus.collectAsState()
    val totalListenTime by viewModel.totalListenTime.collectAsState()
    val songsPlayed by viewModel.songsPlayed.collectAsState()
    val forgotPasswordLoading by viewModel.forgotPasswordLoading.collectAsState()
    val forgotPasswordMessage by viewModel.forgotPasswordMessage.collectAsState()
    // "login", "register" or "forgot"
    val mode = remember { mutableStateOf("login") }
    // All modes share the three fields, so text typed in login mode is still there after switching
    // to register or forgot. Nothing here clears them.
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showRestoreConfirm = remember { mutableStateOf(false) }

    // This runs on first display and each time the login state flips. It always clears any old
    // error, and after a login it also requests the backup status for the sync line.
    LaunchedEffect(isLoggedIn) {
        viewModel.clearAccountError()
        if (isLoggedIn) viewModel.loadSyncStatus()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("账户") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (isLoggedIn) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // A null currentUser shows empty name and email lines instead of failing.
                        Text(currentUser?.username ?: "", style = MaterialTheme.typography.titleLarge)
                        Text(currentUser?.email ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Dividing by 60000 gives whole minutes; for example, 180000 shows 3 分钟.
                        Text("已播放 $songsPlayed 首 · 收听 ${totalListenTime / 60000} 分钟", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Text("云同步", style = MaterialTheme.typography.titleMedium)
                // A null status and a status without a backup both show 云端暂无备份. Only a status with
                // hasBackup shows its time and playlist count.
                Text(syncStatus?.takeIf { it.hasBackup }?.let { "上次备份：${formatTime(it.timestamp)} · ${it.playlistCount} 个歌单" } ?: "云端暂无备份")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { viewModel.backupData() }, enabled = !isLoading) { Text("备份到云端") }
                    // Restore only opens the confirm dialog, while backup and logout call the view
                    // model at once.
                    OutlinedButton(onClick = { showRestoreConfirm.value = true }, enabled = !isLoading) { Text("从云端恢复") }
                }
                TextButton(onClick = { viewModel.logout() }, enabled = !isLoading) { Text("退出登录", color = MaterialTheme.colorScheme.error) }
            } else {
                val isForgot = mode.value == "forgot"
                Text(
                    when (mode.value) {
                        "register" -> "注册"
                        "forgot" -> "找回密码"
                        else -> "登录"
                    },
                    style = MaterialTheme.typography.titleLarge
                )
                // Which fields appear depends on the mode: login shows username and password,
                // register shows all three, and forgot shows only email.
                if (!isForgot) {
                    OutlinedTextField(value = username.value, onValueChange = { username.value = it }, label = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                if (mode.value != "login") {
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = { Text("邮箱") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (!isForgot) {
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text("密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Username and email are trimmed before sending, but the password is passed as
                // typed. Login needs a non-blank username and a non-empty password. Register also
                // needs a non-blank email, and reset needs only a non-blank email.
                when (mode.value) {
                    "login" -> Button(
                        onClick = { viewModel.login(username.value.trim(), password.value) },
                        enabled = !isLoading && username.value.isNotBlank() && password.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("登录") }
                    "register" -> Button(
                        onClick = { viewModel.register(username.value.trim(), email.value.trim(), password.value) },
                        enabled = !isLoading && username.value.isNotBlank() && email.value.isNotBlank() && password.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("注册") }
                    else -> Button(
                        onClick = { viewModel.forgotPassword(email.value.trim()) },
                        enabled = !forgotPasswordLoading && email.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("发送重置邮件") }
                }
                // The reset result is shown only in forgot mode, so a message from an earlier
                // attempt stays hidden in the other modes.
                if (isForgot) forgotPasswordMessage?.let { Text(it) }
                // Each mode offers links to the other two. Login shows 注册账号 and 忘记密码, register
                // shows 去登录 and 忘记密码, and forgot shows 去登录 and 注册账号.
                Row {
                    if (mode.value != "login") TextButton(onClick = { mode.value = "login" }) { Text("去登录") }
                    if (mode.value != "register") TextButton(onClick = { mode.value = "register" }) { Text("注册账号") }
                    // Entering forgot mode first clears the previous reset message, so an old
                    // result is not shown beside a new request.
                    if (!isForgot) TextButton(onClick = {
                        viewModel.clearForgotPasswordMessage()
                        mode.value = "forgot"
                    }) { Text("忘记密码") }
                }
            }
            // The spinner and the error line come after both branches, so they show whether or not
            // the user is logged in.
            if (isLoading) CircularProgressIndicator()
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }

    // The dialog sits outside the Scaffold and closes right after restoreData is called. Cancel
    // and tapping outside only close it.
    if (showRestoreConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRestoreConfirm.value = false },
            title = { Text("从云端恢复") },
            text = { Text("将用云端备份恢复歌单、WebDAV 配置与设置。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.restoreData()
                    showRestoreConfirm.value = false
                }) { Text("恢复") }
            },
            dismissButton = { TextButton(onClick = { showRestoreConfirm.value = false }) { Text("取消") } }
        )
    }
}
