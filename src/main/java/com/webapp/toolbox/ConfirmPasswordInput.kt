/*
 * Input callback that writes each typed value into the shared confirm state.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

/**
 * 确认新密码输入框。
 */
class ConfirmPasswordInput(
    private val confirm: MutableState<String>
) : (String) -> Unit {
        override fun invoke(value: String) {
            confirm.value = value
        }
}
