/*
 * Shows the friends section header as a lazy-list item, with a subtitle that includes the number
 * of invitees.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.webapp.toolbox.data.InviteeItem

internal class InviteScreenTitleLambda(
    private val inviteesState: State<List<InviteeItem>>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * inviteesState.value is read inside the composable body, so the count recomposes when the
     * list changes instead of being fixed when the object is built.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "我的好友", subtitle = "共 ${inviteesState.value.size} 人")
    }

    // A composable item lambda compiles to (scope, composer, changed), so it can be called directly
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        (content as (LazyItemScope, Composer, Int) -> Unit)(scope, composer, changed)
    }
}
