package com.webapp.toolbox

import androidx.compose.runtime.MutableState

/**
 * Text-field callback that stores each edit unchanged, including empty input.
 */
class LoginPasswordChanged(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setLoginPassword(password, it)
    }
}

private fun setLoginPassword(password: MutableState<String>, value: String) {
    password.value = value
}
