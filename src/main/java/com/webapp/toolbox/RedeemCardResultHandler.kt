/*
 * Applies a card redemption: success saves the session with the returned point balance and
 * forwards the result and its message.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.ApiResult
import com.webapp.toolbox.data.CardRechargeResult
import com.webapp.toolbox.data.UserSession

/**
 * 处理卡密结果并更新本地会话。
 */
internal suspend fun handleRedeemCardResult(
    result: ApiResult<CardRechargeResult>,
    current: UserSession,
    model: ToolboxViewModel,
    onResult: (CardRechargeResult?, String?) -> Unit
) {
    if (result.value != null) {
        // Only points change; every other field comes from the caller's session.
        model.saveSession(current.copy(points = result.value.remainingPoints))
        onResult(result.value, result.value.message)
    } else {
        // Failure falls back to a default message.
        onResult(null, result.message ?: "卡密充值失败")
    }
}
