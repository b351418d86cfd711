package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.webapp.toolbox.data.InviteeItem

/**
 * Header item for the friend list, built only from the invitee state.
 */
internal class InviteScreenTitleLambda(
    private val inviteesState: State<List<InviteeItem>>
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The state is read inside the composable, so the count text recomposes when the list changes;
     * an empty list shows 0.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "我的好友", subtitle = "共 ${inviteesState.value.size} 人")
    }

    @Composable
    override fun invoke(p1: LazyItemScope) {
        content(p1)
    }
}
