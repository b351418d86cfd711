/*
 * Sends the email and password to the view model's login, with a handler that closes login on
 * success.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

class LoginSubmitAction(
    private val vm: ToolboxViewModel,
    private val email: MutableState<String>,
    private val password: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The values are read when the action runs, so the latest typed text is sent.
        vm.login(email.value, password.value, LoginResultHandler(vm))
    }
}
