/*
 * Validates the password form on confirm, then passes the old and new values to vm.changePassword.
 * When the callback arrives it clears submitting, then either dismisses the dialog or shows the
 * returned message.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

/**
 * 确认修改 → 前端校验 → 调用 changePassword。
 */
class ChangePasswordConfirm(
    private val vm: ToolboxViewModel,
    private val newPwd: MutableState<String>,
    private val error: MutableState<String?>,
    private val confirm: MutableState<String>,
    private val oldPwd: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val onDismiss: () -> Unit
) : () -> Unit {
        override fun invoke() {
            // The checks run in order and stop at the first failure, so a 5-character new password
            // reports the length error even if the confirmation also differs.
            if (newPwd.value.length < 6) {
                error.value = "新密码至少 6 位"
                return
            }
            if (newPwd.value != confirm.value) {
                error.value = "两次输入的新密码不一致"
                return
            }
            if (oldPwd.value == newPwd.value) {
                error.value = "新密码不能与原密码相同"
                return
            }
            // Any earlier error is cleared and submitting is raised before the request, which
            // drives the button spinner and blocks the dismiss guard.
            error.value = null
            submitting.value = true
            vm.changePassword(oldPwd.value, newPwd.value) { msg ->
                submitting.value = false
                // A null message means success.
                if (msg == null) {
                    onDismiss()
                } else {
                    error.value = msg
                }
            }
        }
}
