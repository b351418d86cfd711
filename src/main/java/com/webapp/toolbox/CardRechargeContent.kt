/*
 * Lays out the card redemption panel: a title and hint, the code field, an error or success line,
 * and the submit button. Five shared states drive it. code holds the typed text, submitting marks
 * a request in flight, and result and error hold the last outcome. Edits go through
 * CardRechargeCodeChanged. Both the button and the keyboard Done action start a redemption, and
 * its CardRechargeRedeemResult callback clears submitting and fills result or error. Every state
 * is read during composition, so a write from any helper recomposes this panel.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.webapp.toolbox.data.CardRechargeResult
import com.webapp.toolbox.ui.ToolboxPurple

/**
 * All five states come from the caller and are shared by reference with the helper objects built
 * below, so a write in any helper shows up here.
 */
internal class CardRechargeContent(
    private val code: MutableState<String>,
    private val vm: ToolboxViewModel,
    private val submitting: MutableState<Boolean>,
    private val result: MutableState<CardRechargeResult?>,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("卡密兑换", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "输入卡密即可兑换对应积分",
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = code.value,
                onValueChange = remember(code) { CardRechargeCodeChanged(code, error, result) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                enabled = !submitting.value,
                label = { Text("卡密") },
                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = CardRechargeKeyboardAction(vm, code, submitting, result, error)
                ),
                shape = RoundedCornerShape(14.dp),
            )
            // The error and success lines are independent. On success the callback sets result and
            // clears error. On failure it only sets error, so any old result stays until the next
            // edit.
            error.value?.let { msg ->
                Text(
                    text = msg,
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            result.value?.let { r ->
                Text(
                    text = "充值成功，到账 ${r.addedPoints} 积分，当前余额 ${r.remainingPoints} 积分",
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Button(
                onClick = CardRechargeButtonClick(vm, submitting, code, result, error),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .height(50.dp),
                enabled = !submitting.value && code.value.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ToolboxPurple,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                CardRechargeButtonContent(submitting).invoke(this)
            }
        }
    }
}
