/*
 * Draws the inside of the recharge button from the shared submitting flag. It shows a small
 * spinner while a redemption is in flight and the fixed label otherwise.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CardRechargeButtonContent(
    private val submitting: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading submitting.value here makes this content recompose when the redeem callback
        // clears the flag, so the label comes back with no extra wiring.
        if (submitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("立即充值", fontSize = 16.sp)
        }
    }
}
