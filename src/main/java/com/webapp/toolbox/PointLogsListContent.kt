/*
 * Builds lazy-list rows from observed log state: one card per log, keyed by pointLogKey, followed
 * by an empty-state row or a loading-more row.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.webapp.toolbox.data.PointLogItem

internal class PointLogsListContent(
    private val logs: State<List<PointLogItem>>,
    private val loading: State<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = logs.value
        lazyColumn.items(
            count = list.size,
            key = { index -> pointLogKey(list[index]) },
        ) { index -> PointLogCard(log = list[index]) }
        if (logs.value.isEmpty()) {
            lazyColumn.item { PointLogsEmptyState() }
        }
        // Requires a non-empty list, so this row and the empty-state row never both appear.
        if (loading.value && logs.value.isNotEmpty()) {
            lazyColumn.item { PointLogsLoadingMore() }
        }
    }
}
