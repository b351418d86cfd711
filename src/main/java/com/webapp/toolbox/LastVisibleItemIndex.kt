/*
 * Returns the index of the last item the list currently shows, or -1 when nothing is visible.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListState

class LastVisibleItemIndex(
    private val listState: LazyListState,
) : () -> Int {
    override fun invoke(): Int = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
}
