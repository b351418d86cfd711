/*
 * When invoked, this moves the view model to the settings screen.
 */
package com.webapp.toolbox

class MeSettingsAction(
    private val vm: ToolboxViewModel
) : () -> Unit {
    override fun invoke() {
        vm.setScreen(AppScreen.SETTINGS)
    }
}
