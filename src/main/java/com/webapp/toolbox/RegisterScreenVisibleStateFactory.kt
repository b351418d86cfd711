/*
 * Creates a new mutable boolean state starting false, for use as a visibility flag.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RegisterScreenVisibleStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
