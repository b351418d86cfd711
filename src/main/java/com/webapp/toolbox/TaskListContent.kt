/*
 * Fills a lazy column with one row for each visible task. The same visible list feeds the count,
 * the key lookup, the content type lookup and the row content, so indexes agree across all of
 * them. Rows are keyed by task id, so row state stays with its task when the list changes order.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TaskListContent(
    private val visible: List<DownloadTask>,
    private val tab: MutableIntState,
    private val selected: MutableState<Set<String>>,
    private val manager: DownloadManager,
    private val context: Context,
    private val messageState: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    override operator fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            count = visible.size,
            key = ItemKeyLookup(TaskIdKey, visible),
            contentType = ItemContentTypeLookup(NullContentType, visible),
            itemContent = TaskItemContent(visible, tab, selected, manager, context, messageState),
        )
    }
}
