/*
 * Runs on a recharge button tap. It flags submitting, then hands the trimmed code to the view
 * model with a callback that clears submitting and stores the outcome.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import com.webapp.toolbox.data.CardRechargeResult

internal class CardRechargeButtonClick(
    private val vm: ToolboxViewModel,
    private val submitting: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val result: MutableState<CardRechargeResult?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        submitting.value = true
        vm.redeemCard(
            code.value.trim(),
            CardRechargeRedeemResult(submitting, result, error, code)
        )
    }
}
