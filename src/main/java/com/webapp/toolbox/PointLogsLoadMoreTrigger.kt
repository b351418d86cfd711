/*
 * Asks the view model for more point logs when the given index is near the end of the list.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListState

internal class PointLogsLoadMoreTrigger(
    private val listState: LazyListState,
    private val vm: ToolboxViewModel
) : suspend (Int) -> Unit {
    /**
     * 滚动到距列表末尾不足两条时加载更多积分记录。
     *
     */
    override suspend fun invoke(lastVisibleIndex: Int) {
        // With 20 items, index 18 or 19 triggers a load. An empty list also triggers one, because
        // -1 >= -2.
        if (lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 2) {
            vm.loadPointLogs()
        }
    }

}
