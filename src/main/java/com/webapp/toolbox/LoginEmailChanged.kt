/*
 * A text-change callback that writes each new value into the shared email state through a private
 * setter in this file.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

class LoginEmailChanged(
    private val email: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setLoginEmail(email, value)
    }
}

private fun setLoginEmail(email: MutableState<String>, value: String) {
    email.value = value
}
