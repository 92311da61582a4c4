/*
 * Creates or edits one Navidrome server entry. The configId route argument selects an existing
 * config, and the local field states are copied from it once it arrives. formConfig builds the
 * entity from the current fields for both saving and testing. Save inserts when no config matched
 * and updates otherwise, then pops back. The test button shows success or failure from the view
 * model's test result.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 新建或编辑 Navidrome 服务器；字段与 WebDAV 表单共用。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavidromeConfigEditScreen(viewModel: MusicViewModel, navController: NavHostController) {
    // Like WebDavConfigEdit, only ids above zero are looked up.
    val configId = navController.currentBackStackEntry?.arguments?.getLong("configId") ?: -1L
    // A configId of 0 or below always gives null, and so does an id not yet in the list; in both
    // cases the screen acts as an add form.
    val config = viewModel.navidromeConfigs.collectAsState(initial = emptyList()).value.find { configId > 0 && it.id == configId }
    val isTesting by viewModel.navidromeTestLoading.collectAsState()
    val testResult by viewModel.navidromeTestResult.collectAsState()
    // One state per field, filled when the saved config arrives (after the first frame): PasswordField
    // keeps writing to the state it was first given.
    val name = remember { mutableStateOf("") }
    val serverUrl = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    // Saving and testing need a non-blank server URL and username; the name and password may be
    // empty.
    val canSave = serverUrl.value.isNotBlank() && username.value.isNotBlank()
    // Clears any earlier test result once on entry, so a result from a previous visit is not
    // shown.
    LaunchedEffect(Unit) { viewModel.clearNavidromeTestResult() }
    // Keyed on the config id, so the fields are filled once when the config appears. Later
    // emissions of the same config do not overwrite the user's edits.
    LaunchedEffect(config?.id) {
        config?.let { name.value = it.name; serverUrl.value = it.serverUrl; username.value = it.username; password.value = it.password }
    }

    // Copying from the loaded config keeps its id and any other fields; a new entry starts from an
    // empty entity. The name, URL and username are trimmed, but the password is kept exactly as
    // typed, so " pw " stays " pw ".
    fun formConfig() = (config ?: NavidromeConfig(name = "", serverUrl = "", username = "", password = "")).copy(
        name = name.value.trim(),
        serverUrl = serverUrl.value.trim(),
        username = username.value.trim(),
        password = password.value
    )

    // Save pops back right after calling the view model, without waiting for the write to finish.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (config == null) "添加 Navidrome" else "编辑 Navidrome") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    TextButton(
                        onClick = {
                            if (config == null) viewModel.saveNavidromeConfig(formConfig()) else viewModel.updateNavidromeConfig(formConfig())
                            navController.popBackStack()
                        },
                        enabled = canSave
                    ) { Text("保存") }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each field helper is called with its state and slots, and its result is then invoked
            // with this item scope.
            item { WebDavNameField(name, { Text("名称") }, { Text("我的 Navidrome") }, { Icon(Icons.Default.Label, null) })(this) }
            item { WebDavServerUrlField(serverUrl, { Text("服务器地址") }, { Text("https://music.example.com") }, { Icon(Icons.Default.Cloud, null) })(this) }
            item { WebDavUsernameField(username, { Text("用户名") }, { Icon(Icons.Default.Person, null) })(this) }
            // The password field and its show-password toggle both write to remembered states
            // owned by this screen.
            item { PasswordField(password, showPassword)(this) }
            item {
                // The test uses the current, unsaved fields. The button is disabled while a test
                // is running and while the form cannot be saved.
                OutlinedButton(
                    onClick = { viewModel.testNavidromeConnection(formConfig()) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSave && !isTesting
                ) { TestConnectionButtonContent(isTesting)(this) }
                // A null result means no test has run, so nothing is shown. true or false picks
                // the success or failure message and its color.
                testResult?.let { success ->
                    Text(
                        if (success) "连接成功！" else "连接失败，请检查配置",
                        color = if (success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}
