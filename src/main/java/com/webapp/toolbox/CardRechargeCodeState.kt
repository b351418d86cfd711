/*
 * Supplies a new code state that starts empty; each call returns a separate MutableState.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CardRechargeCodeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
