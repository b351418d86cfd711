package com.webapp.toolbox

/**
 * 原密码输入框。
 */
class OldPasswordInput(
    private val oldPwd: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
        override fun invoke(value: String) {
            // Stores raw, untrimmed input, which the confirm checks compare exactly.
            oldPwd.value = value
        }
}
