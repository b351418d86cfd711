/*
 * Handles each edit of the code field by storing the text and dropping any earlier error or
 * success result, so old messages vanish once the user types.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import com.webapp.toolbox.data.CardRechargeResult

internal class CardRechargeCodeChanged(
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val result: MutableState<CardRechargeResult?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        code.value = value
        error.value = null
        result.value = null
    }
}
