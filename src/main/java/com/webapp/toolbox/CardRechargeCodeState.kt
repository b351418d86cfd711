package com.webapp.toolbox

import androidx.compose.runtime.mutableStateOf

/**
 * Creates the code state. It starts empty, so the button starts disabled.
 */
internal object CardRechargeCodeState : () -> androidx.compose.runtime.MutableState<String> {
    override fun invoke(): androidx.compose.runtime.MutableState<String> = mutableStateOf("")
}
