/*
 * Draws one download row for the item at a given index and wires each row callback to an action
 * object bound to that task. The row is selectable only while the tab state equals 1. Whether it
 * is checked comes from the shared selection, and toggling it writes back to that selection.
 * Pause, resume, retry and open go to the manager, and open failures surface through the message
 * state.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TaskItemContent(
    private val items: List<DownloadTask>,
    private val tab: MutableIntState,
    private val selected: MutableState<Set<String>>,
    private val manager: DownloadManager,
    private val context: Context,
    private val messageState: MutableState<String?>,
) : (@Composable (LazyItemScope, Int) -> Unit) {
    @Composable
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index stays in range because the caller sizes the list from this same items list.
        val task = items[index]
        // New action objects are built each time this row recomposes.
        DownloadTaskRow(
            task = task,
            selectable = selectedTab(tab) == 1,
            selected = selectedIds(selected).contains(task.id),
            onSelectedChange = TaskSelectionToggle(task, selected),
            onPause = PauseTaskAction(manager, task),
            onResume = ResumeTaskAction(manager, task),
            onRetry = RetryTaskAction(manager, task),
            onOpen = OpenTaskAction(manager, context, task, messageState),
        )
    }
}
