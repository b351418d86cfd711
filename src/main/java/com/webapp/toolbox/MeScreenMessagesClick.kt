/*
 * A click handler that switches the view model to the system messages screen.
 */
package com.webapp.toolbox

internal class MeScreenMessagesClick(
    private val vm: ToolboxViewModel
) : () -> Unit {
    override fun invoke() {
        vm.setScreen(AppScreen.SYSTEM_MESSAGES)
    }
}
