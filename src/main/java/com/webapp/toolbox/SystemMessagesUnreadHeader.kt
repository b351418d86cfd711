/*
 * Shows a header line built from the shared unread count, in the theme's onSurfaceVariant colour.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class SystemMessagesUnreadHeader(
    private val unread: State<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A count of 3 fills the count template with 3; 0 or less shows the fixed no-unread text
        // instead.
        Text(
            if (unread.value > 0) "未读消息 ${unread.value} 条" else "暂无未读消息",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
