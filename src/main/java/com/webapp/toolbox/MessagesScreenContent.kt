/*
 * Wraps MessagesScreen as a composable lambda bound to one view model, always passing persistent =
 * true.
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable

internal class MessagesScreenContent(private val vm: ToolboxViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MessagesScreen(vm, persistent = true)
    }
}
