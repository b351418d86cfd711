/*
 * Draws the message screen's top-bar action, a button that asks the view model to mark every
 * system message read. The button is enabled only while the unread count is above zero.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class SystemMessagesActions(
    private val vm: ToolboxViewModel,
    private val unread: State<Int>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // unread.value is read during composition, so the button and tint update when the count
        // changes; with 0 unread the button is disabled and tinted onSurfaceVariant.
        IconButton(onClick = { vm.markAllSystemMessagesRead() }, enabled = unread.value > 0) {
            Icon(Icons.Default.DeleteSweep, "清除消息", tint = if (unread.value > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
