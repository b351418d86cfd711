/*
 * Routes a password-change result: success logs out and returns to login, failure passes its
 * message or a fallback.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.ApiResult

/**
 * 处理修改密码结果。
 */
internal suspend fun handleChangePasswordResult(
    result: ApiResult<Unit>,
    model: ToolboxViewModel,
    onResult: (String?) -> Unit
) {
    if (result.value != null) {
        model.logout()
        model.setScreen(AppScreen.LOGIN)
        // A null error tells the caller the change succeeded.
        onResult(null)
    } else {
        onResult(result.message ?: "修改失败")
    }
}
