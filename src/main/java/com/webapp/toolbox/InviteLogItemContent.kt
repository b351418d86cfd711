package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.webapp.toolbox.data.InviteLogItem

/**
 * Draws one invite log row, looked up by index in the list captured at construction.
 */
internal class InviteLogItemContent(
    private val items: List<InviteLogItem>
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index refers to the captured list, so a changed list needs a new instance; otherwise an
     * index past its end throws.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        InviteLogRow(item = item)
    }

    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        content(p1, p2)
    }
}
