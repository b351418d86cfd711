/*
 * Reads the lazy list's current layout info to find the index of its last visible item.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListState

internal class PointLogsLastVisibleIndex(
    private val listState: LazyListState
) : () -> Int {
    /**
     * 返回列表中最后一个可见条目的索引，没有可见条目时返回 -1。
     *
     */
    override fun invoke(): Int {
        // With no visible items, this returns -1.
        return listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    }

}
