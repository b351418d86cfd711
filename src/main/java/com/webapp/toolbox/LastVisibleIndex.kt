/*
 * Reports the index of the last visible list item, or -1 when no items are visible.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListState

private class LastVisibleIndex(private val listState: LazyListState) : () -> Int {
    override fun invoke(): Int =
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
}
