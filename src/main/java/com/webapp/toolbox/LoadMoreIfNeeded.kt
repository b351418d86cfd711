package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListState

// Loads the next page once the last visible item is near the end of the list.
fun loadMoreIfNeeded(index: Int, listState: LazyListState, vm: ToolboxViewModel) {
    if (index >= listState.layoutInfo.totalItemsCount - 2) vm.loadSystemMessages()
}
