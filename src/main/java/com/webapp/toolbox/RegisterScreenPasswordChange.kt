/*
 * Callback that stores each edited password string into the shared mutable state.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class RegisterScreenPasswordChange(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value
    }
}
