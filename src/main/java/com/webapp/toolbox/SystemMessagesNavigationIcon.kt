/*
 * Draws a back icon button that calls the view model's selectTab with index 2.
 */
package com.webapp.toolbox

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class SystemMessagesNavigationIcon(
    private val vm: ToolboxViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = { vm.selectTab(2) }) { BackIcon() }
    }
}
