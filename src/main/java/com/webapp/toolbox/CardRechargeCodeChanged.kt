package com.webapp.toolbox

import com.webapp.toolbox.data.CardRechargeResult

internal class CardRechargeCodeChanged(
    private val code: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val result: androidx.compose.runtime.MutableState<CardRechargeResult?>,
) : (String) -> Unit {
    /**
     * Any edit clears the old error and success messages, so neither describes a different code.
     */
    override fun invoke(value: String) {
        code.value = value
        error.value = null
        result.value = null
    }
}
