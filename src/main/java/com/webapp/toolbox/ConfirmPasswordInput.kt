package com.webapp.toolbox

/**
 * 确认新密码输入框。
 */
class ConfirmPasswordInput(
    private val confirm: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
        override fun invoke(value: String) {
            // Must equal the new password exactly, checked only at confirm.
            confirm.value = value
        }
}
