/*
 * When invoked, this switches the view model to the register screen.
 */
package com.webapp.toolbox

class LoginRegisterAction(
    private val vm: ToolboxViewModel
) : () -> Unit {
    override fun invoke() {
        vm.setScreen(AppScreen.REGISTER)
    }
}
