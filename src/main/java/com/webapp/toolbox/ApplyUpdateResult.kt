/*
 * Writes an install attempt's outcome back to the model: it clears the busy flag, then sets either
 * the failure or the success message.
 */
package com.webapp.toolbox

/**
 * 将更新安装结果写回 UI 状态。
 */
internal suspend fun applyUpdateResult(model: ToolboxViewModel, result: Result<Unit>) {
    model._updating.value = false
    result.exceptionOrNull()?.let { error ->
        model._updateMessage.value = error.message ?: "更新安装失败"
    }
    if (result.isSuccess) {
        model._updateMessage.value = "更新包已下载，请在系统安装界面完成安装"
    }
}
