/*
 * Shows the saved Navidrome server configurations from MusicViewModel and sends each row action
 * either to a view-model call or to a navigation route. Four view-model flows are collected as
 * state: the config list, the last test result, the test-in-progress flag and an error message. A
 * single status line above the rows is picked from them. The add button and the row edit action
 * both open the config edit route, without and with the config's id. Connecting calls
 * connectNavidrome before navigating to the browser route for that same id.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * Navidrome（Subsonic）服务器列表：启用/禁用、测试、删除、编辑、连接浏览。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavidromeScreen(viewModel: MusicViewModel, navController: NavHostController) {
    // Starts as an empty list, so the "暂无" message shows until the flow's first emission.
    val configs by viewModel.navidromeConfigs.collectAsState(initial = emptyList())
    // Compared below with true and false, so a null result means no test has finished and no
    // result line is shown.
    val testResult by viewModel.navidromeTestResult.collectAsState()
    val isTesting by viewModel.navidromeTestLoading.collectAsState()
    val error by viewModel.navidromeError.collectAsState()
    val onAddConfig = { navController.navigate(Screen.NavidromeConfigEdit.createRoute()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Navidrome") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    IconButton(onClick = onAddConfig) { Icon(Icons.Default.Add, contentDescription = "添加服务器") }
                }
            )
        }
    ) { paddingValues ->
        val itemContent = ConfigItemContent(
            items = configs,
            onEditConfig = { navController.navigate(Screen.NavidromeConfigEdit.createRoute(it.id)) },
            onDeleteConfig = { viewModel.deleteNavidromeConfig(it) },
            onToggleEnabled = { config, enabled -> viewModel.toggleNavidromeConfigEnabled(config, enabled) },
            onConnectConfig = {
                viewModel.connectNavidrome(it)
                navController.navigate(Screen.NavidromeBrowser.createRoute(it.id))
            },
            onTestConnection = { viewModel.testNavidromeConnection(it) }
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The first matching branch wins: a running test hides any older result, and a null
            // result with no test running adds nothing.
            when {
                isTesting -> item { Text("正在测试连接...") }
                testResult == true -> item { Text("连接成功！", color = MaterialTheme.colorScheme.primary) }
                testResult == false -> item { Text("连接失败，请检查配置", color = MaterialTheme.colorScheme.error) }
            }
            // Independent of the test status, so an error line can show under a test result.
            error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
            if (configs.isEmpty()) {
                item { Text("暂无 Navidrome 服务器", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Rows are keyed by config id, and the lazy list needs these keys to be unique.
            // itemContent is built once per recomposition by ConfigItemContent and called with
            // this item scope and the row index.
            items(count = configs.size, key = { configs[it].id }) { index -> itemContent(this, index) }
        }
    }
}
