/*
 * A login callback that closes the login screen on success and does nothing on failure.
 */
package com.webapp.toolbox

class LoginResultHandler(
    private val vm: ToolboxViewModel
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) vm.closeLogin()
    }
}
