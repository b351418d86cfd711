/*
 * A text-change callback that stores each new value in the password state through a private
 * setter, replacing the old value.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

class LoginPasswordChanged(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setLoginPassword(password, value)
    }
}

private fun setLoginPassword(password: MutableState<String>, value: String) {
    password.value = value
}
