package com.webapp.toolbox

import androidx.compose.runtime.mutableStateOf

/**
 * 卡密充值页面的提交中状态。
 */
object CardRechargeSubmitting : () -> androidx.compose.runtime.MutableState<Boolean> {
    /**
     * Each call returns a new state that starts false, so callers must keep the instance.
     */
    override fun invoke(): androidx.compose.runtime.MutableState<Boolean> =
        mutableStateOf(false)
}
