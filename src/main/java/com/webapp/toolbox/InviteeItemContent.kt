package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.webapp.toolbox.data.InviteeItem

/**
 * Draws one invitee row, looked up by index in the list captured at construction.
 */
internal class InviteeItemContent(
    private val items: List<InviteeItem>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The index refers to the captured list, so a changed list needs a new instance; otherwise an
     * index past its end throws.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        InviteeRow(item = items[index])
    }

    // A composable item lambda compiles to (scope, index, composer, changed), so it can be called directly
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (content as (LazyItemScope, Int, Composer, Int) -> Unit)(scope, index, composer, changed)
    }
}
