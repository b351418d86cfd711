package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.data.MessageItem
import kotlinx.coroutines.flow.distinctUntilChanged

/** System messages: unread header, the list (paged at its end), a detail dialog and mark-all-read. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SystemMessagesScreen(vm: ToolboxViewModel) {
    val messages = vm.systemMessages.collectAsStateWithLifecycle()
    val unread = vm.systemUnread.collectAsStateWithLifecycle()
    val loadingMore = vm.systemMessagesLoadingMore.collectAsStateWithLifecycle()
    val selected = remember { mutableStateOf<MessageItem?>(null) }
    val listState = rememberLazyListState()
    LaunchedEffect(listState) {
        snapshotFlow(PointLogsLastVisibleIndex(listState)).distinctUntilChanged()
            .collect { loadMoreIfNeeded(it, listState, vm) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("系统消息") },
                navigationIcon = { SystemMessagesNavigationIcon(vm)() },
                actions = { SystemMessagesActions(vm, unread)(this) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { SystemMessagesUnreadHeader(unread)(this) }
            items(messages.value, key = SystemMessageKey, contentType = SystemMessagesContentType) { message ->
                SystemMessageRow(message, SystemMessageClickAction(message, vm, selected))
            }
            if (loadingMore.value) {
                item { LoadingRow("加载中...") }
            }
        }
    }
    selected.value?.let { message ->
        AlertDialog(
            onDismissRequest = ClearSelectedMessage(selected),
            title = { Text(message.title) },
            text = { Text(message.content) },
            confirmButton = { TextButton(onClick = ClearSelectedMessage(selected)) { Text("知道了") } }
        )
    }
}

@Composable
internal fun SystemMessageRow(message: MessageItem, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Unread titles are bold and in the primary colour.
            Text(
                message.title,
                fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.Bold,
                color = if (message.isRead) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary
            )
            Text(
                message.content,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(message.createdAt, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
