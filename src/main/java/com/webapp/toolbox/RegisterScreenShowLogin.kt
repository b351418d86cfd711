/*
 * Navigation callback that asks the view model to show the login screen.
 */
package com.webapp.toolbox

internal class RegisterScreenShowLogin(
    private val vm: ToolboxViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.setScreen(AppScreen.LOGIN)
    }
}
