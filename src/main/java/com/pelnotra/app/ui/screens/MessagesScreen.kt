/*
 * Shows the signed-in user's messages in two tabs over the view model's inbox and outbox flows,
 * with a row for writing a new message. The view model's flows are collected at the top, while the
 * tab index and draft text are local remembered state. Messages are fetched whenever the login
 * state changes and again from the refresh action. Sending clears the draft and switches to the
 * outbox tab, and tapping an unread inbox row asks the view model to mark it read. A logged-out
 * user sees only a prompt.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 消息：收件箱与发件箱，发送消息，点开未读消息即标为已读。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(viewModel: MusicViewModel, navController: NavHostController) {
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val inbox by viewModel.inbox.collectAsState()
    val outbox by viewModel.outbox.collectAsState()
    val unreadCount by viewModel.unreadCount.collectAsState()
    val isLoading by viewModel.isLoadingMessages.collectAsState()
    // Tab index, where 0 is the inbox and 1 is the outbox. Both the tab row and the choice of list
    // further down read it.
    val selectedTab = remember { mutableStateOf(0) }
    val draft = remember { mutableStateOf("") }

    // Keyed on isLoggedIn, so the fetch runs on first composition and again on every change of
    // login state, including a change to logged out. The refresh button calls the same method by
    // hand.
    LaunchedEffect(isLoggedIn) { viewModel.fetchMessages() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("消息") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    IconButton(onClick = { viewModel.fetchMessages() }) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            if (!isLoggedIn) {
                Text("请先登录", modifier = Modifier.padding(16.dp))
                // Returning from the Column lambda skips the tabs, the send row and the list, so
                // nothing else is composed while logged out.
                return@Column
            }
            TabRow(selectedTabIndex = selectedTab.value) {
                Tab(selected = selectedTab.value == 0, onClick = { selectedTab.value = 0 }, text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("收件箱")
                        // The badge appears only for a positive count, so a count of 0 hides it.
                        if (unreadCount > 0) Badge { Text("$unreadCount") }
                    }
                })
                Tab(selected = selectedTab.value == 1, onClick = { selectedTab.value = 1 }, text = { Text("发件箱") })
            }
            // The send row sits above the list: NavGraph gives this screen no bottom padding, so
            // the bottom bar covers its lower edge.
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    label = { Text("发送消息") },
                    modifier = Modifier.weight(1f)
                )
                // The click runs three steps in order: it sends the trimmed draft, clears the
                // field, then shows the outbox tab. The button stays disabled while the draft is
                // blank, so whitespace-only text is never sent. Surrounding spaces are trimmed, so
                // "  hi " is sent as "hi".
                Button(
                    onClick = {
                        viewModel.sendMessage(draft.value.trim())
                        draft.value = ""
                        selectedTab.value = 1
                    },
                    enabled = draft.value.isNotBlank(),
                    modifier = Modifier.padding(start = 8.dp)
                ) { Text("发送") }
            }
            // The spinner sits above the list rather than replacing it, so the current messages
            // stay visible during a reload.
            if (isLoading) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            val messages = if (selectedTab.value == 0) inbox else outbox
            // weight(1f) gives the list whatever height is left after the tabs, the send row and
            // the spinner.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // An empty list gets a single placeholder item, and the items call below then adds
                // nothing.
                if (messages.isEmpty()) item { Text("暂无消息", modifier = Modifier.padding(16.dp)) }
                // Rows are keyed by message id. Duplicate ids within one list would make
                // LazyColumn throw.
                items(messages, key = { it.id }) { message ->
                    val unread = selectedTab.value == 0 && message.isRead == 0
                    // A row counts as unread only on the inbox tab and only when isRead is 0, so
                    // outbox rows are never bold, badged or clickable. The subtitle joins the
                    // sender and the time with " · " after dropping empty parts, so an empty
                    // sender with time 0 gives an empty line.
                    ListItem(
                        headlineContent = { Text(message.content, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal) },
                        supportingContent = { Text(listOf(message.sender, formatTime(message.createdAt)).filter { it.isNotEmpty() }.joinToString(" · ")) },
                        trailingContent = { if (unread) Badge { Text("未读") } },
                        modifier = Modifier.clickable(enabled = unread) { viewModel.markMessageAsRead(message.id) }
                    )
                }
            }
        }
    }
}

/** 时间戳（毫秒）显示为日期；0 表示未知。 */
internal fun formatTime(millis: Long): String =
    if (millis <= 0) "" else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(millis))
