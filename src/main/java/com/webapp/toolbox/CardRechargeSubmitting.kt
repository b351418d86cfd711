/*
 * Supplies a fresh submitting flag for the card recharge page, and each call starts it at false.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 卡密充值页面的提交中状态。
 */
object CardRechargeSubmitting : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
