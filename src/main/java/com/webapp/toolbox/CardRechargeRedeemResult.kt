/*
 * Receives the outcome of a redemption and writes it into the shared form states. A non-null
 * result wins; otherwise err is shown, and a null err leaves no message.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import com.webapp.toolbox.data.CardRechargeResult

internal class CardRechargeRedeemResult(
    private val submitting: MutableState<Boolean>,
    private val result: MutableState<CardRechargeResult?>,
    private val error: MutableState<String?>,
    private val code: MutableState<String>,
) : (CardRechargeResult?, String?) -> Unit {
    override fun invoke(cr: CardRechargeResult?, err: String?) {
        // Submitting is cleared first on both paths, so the form unlocks even when the redemption
        // fails.
        submitting.value = false
        if (cr != null) {
            result.value = cr
            error.value = null
            code.value = ""
        } else {
            error.value = err
        }
    }
}
