/*
 * Flips the shared visibility flag on each call, so two calls restore the starting value.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

class LoginVisibilityToggle(
    private val visible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        visible.value = !visible.value
    }
}
