package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Footer item for the invitee list that shows the load-more button.
 */
internal class LoadMoreInviteesButtonItem(
    private val vm: ToolboxViewModel
) : @Composable (LazyItemScope) -> Unit {
    /**
     * A new LoadMoreInviteesAction is made on each composition, so the button gets a fresh onClick
     * instance every time.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        LoadMoreButton(text = "加载更多好友", onClick = LoadMoreInviteesAction(vm))
    }

    @Composable
    override fun invoke(p1: LazyItemScope) {
        content(p1)
    }
}
