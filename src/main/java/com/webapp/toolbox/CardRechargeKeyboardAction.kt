/*
 * Starts a redemption from the keyboard Done key, the same way the button does. With no enabled
 * flag to rely on, it checks non-blank and not-submitting itself, so a repeated Done press sends
 * no second request.
 */
package com.webapp.toolbox

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.webapp.toolbox.data.CardRechargeResult

internal class CardRechargeKeyboardAction(
    private val vm: ToolboxViewModel,
    private val code: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val result: MutableState<CardRechargeResult?>,
    private val error: MutableState<String?>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        if (code.value.isNotBlank() && !submitting.value) {
            submitting.value = true
            vm.redeemCard(code.value.trim(), CardRechargeRedeemResult(submitting, result, error, code))
        }
    }
}
