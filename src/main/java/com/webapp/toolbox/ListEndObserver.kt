package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

// Loads the next page once the last visible item is within three of the end.
internal suspend fun observeListEnd(listState: LazyListState, vm: ToolboxViewModel, categoryId: Int) {
    snapshotFlow {
        val total = listState.layoutInfo.totalItemsCount
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        // With 20 items, last visible index 17 is true. An empty list gives 0 >= 0, also true.
        last >= (total - 3).coerceAtLeast(0)
    }
        .distinctUntilChanged()
        .collectLatest { if (it) vm.loadCategory(categoryId, append = true) }
}
