/*
 * Input callback that stores each typed value into the shared newPwd state.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

/**
 * 新密码输入框。
 */
class NewPasswordInput(
    private val newPwd: MutableState<String>
) : (String) -> Unit {
        override fun invoke(value: String) {
            newPwd.value = value
        }
}
