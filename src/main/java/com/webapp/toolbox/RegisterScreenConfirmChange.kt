/*
 * Callback that writes each new confirm-field string into the shared mutable state.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class RegisterScreenConfirmChange(
    private val confirm: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirm.value = value
    }
}
