/*
 * Reads email and password at call time, passes them to register, and closes login only when the
 * callback reports success.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class RegisterScreenSubmit(
    private val vm: ToolboxViewModel,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        vm.register(email.value, password.value) { success ->
            if (success) vm.closeLogin()
        }
    }
}
