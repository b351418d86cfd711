package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Footer item for the invite log list that shows the load-more button.
 */
internal class LoadMoreInviteLogsButtonItem(
    private val vm: ToolboxViewModel
) : @Composable (LazyItemScope) -> Unit {
    /**
     * A new LoadMoreInviteLogsAction is made on each composition, so the button gets a fresh
     * onClick instance every time.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        LoadMoreButton(text = "加载更多明细", onClick = LoadMoreInviteLogsAction(vm))
    }

    @Composable
    override fun invoke(p1: LazyItemScope) {
        content(p1)
    }
}
