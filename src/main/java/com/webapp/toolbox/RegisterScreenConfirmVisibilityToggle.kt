/*
 * Flips the shared boolean visibility state on each call, so two calls restore it.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class RegisterScreenConfirmVisibilityToggle(
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        visible.value = !visible.value
    }
}
