package com.webapp.toolbox

/**
 * 新密码输入框。
 */
class NewPasswordInput(
    private val newPwd: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
        override fun invoke(value: String) {
            // Raw value. Fewer than 6 characters is rejected only at confirm.
            newPwd.value = value
        }
}
