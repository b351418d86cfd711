package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Footer item for the invite log list that shows the load-more button.
 */
internal class LoadMoreInviteLogsButtonItem(
    private val vm: ToolboxViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * A new LoadMoreInviteLogsAction is made on each composition, so the button gets a fresh
     * onClick instance every time.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        LoadMoreButton(text = "加载更多明细", onClick = LoadMoreInviteLogsAction(vm))
    }

    // A composable item lambda compiles to (scope, composer, changed), so it can be called directly
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        (content as (LazyItemScope, Composer, Int) -> Unit)(scope, composer, changed)
    }
}
