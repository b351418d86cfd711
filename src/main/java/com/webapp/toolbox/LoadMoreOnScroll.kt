package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListState

internal class LoadMoreOnScroll(
    private val listState: LazyListState,
    private val vm: ToolboxViewModel,
) : suspend (Int) -> Unit {
    // Load the next page once the last visible item is within two of the end
    override suspend fun invoke(lastIndex: Int) {
        // With 20 items, loading starts at index 18. An empty list gives -1 >= -2, so it loads
        // too.
        if (lastIndex >= listState.layoutInfo.totalItemsCount - 2) vm.loadMessages()
    }
}
