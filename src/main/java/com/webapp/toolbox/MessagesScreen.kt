/*
 * The announcements list collects messages, the unread count and the load-more flag from the view
 * model. A LaunchedEffect watches the last visible index through snapshotFlow and hands each
 * change to LoadMoreOnScroll. Tapping a row stores it in selected and marks it read; a non-null
 * selected opens a dialog, and ClearSelectedMessage closes it. With persistent set, a header with
 * a back button sits above the list.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.data.MessageItem

/**
 * Announcements list; the next page loads near its end. A persistent screen stands on its own,
 * with a header row that leads back.
 */
@Composable
internal fun MessagesScreen(vm: ToolboxViewModel, persistent: Boolean) {
    val messages = vm.messages.collectAsStateWithLifecycle()
    val unread = vm.unread.collectAsStateWithLifecycle()
    val loadingMore = vm.messagesLoadingMore.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // null means no dialog; this is plain remember, so an open dialog is not kept across activity
    // recreation.
    val selected = remember { mutableStateOf<MessageItem?>(null) }
    // Keyed on the remembered listState, the effect starts once and is cancelled when the screen
    // leaves composition; snapshotFlow emits only when the index changes.
    LaunchedEffect(listState) {
        snapshotFlow(LastVisibleItemIndex(listState)).collect(LoadMoreOnScroll(listState, vm))
    }
    Column(Modifier.fillMaxSize()) {
        if (persistent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // remember(vm) reuses the button object until the view model changes.
                remember(vm) { MessagesBackButton(vm) }.Content()
                Text("消息公告", style = MaterialTheme.typography.titleMedium)
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The header is list item 0, so list indices run one ahead of messages: with 20
            // messages the last one is index 20.
            item { SystemMessagesUnreadHeader(unread)(this) }
            // Keys keep rows stable as pages append; LazyColumn requires unique keys, so a
            // repeated id throws.
            items(messages.value, key = { it.id }) { message ->
                SystemMessageRow(message) {
                    // The dialog opens on the tapped item whether or not marking it read succeeds.
                    selected.value = message
                    vm.markMessageRead(message)
                }
            }
            // The spinner takes priority, so an empty list still loading shows no empty text.
            if (loadingMore.value) {
                item { Box(Modifier.fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp)) } }
            } else if (messages.value.isEmpty()) {
                item { Text("暂无消息", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
    // Drawn after the Column, the dialog appears above the whole screen.
    selected.value?.let { message ->
        AlertDialog(
            onDismissRequest = ClearSelectedMessage(selected),
            confirmButton = { TextButton(onClick = ClearSelectedMessage(selected)) { Text("知道了") } },
            title = { Text(message.title) },
            text = { Text(message.content) }
        )
    }
}

/**
 * Each time the lambda is composed it constructs MessagesScreenContent(vm) and invokes the result.
 */
internal fun messagesScaffoldContent(vm: ToolboxViewModel): @Composable () -> Unit = { MessagesScreenContent(vm)() }
