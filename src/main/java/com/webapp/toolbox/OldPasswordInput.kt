/*
 * Input callback that stores each typed value into the shared oldPwd state.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

/**
 * 原密码输入框。
 */
class OldPasswordInput(
    private val oldPwd: MutableState<String>
) : (String) -> Unit {
        override fun invoke(value: String) {
            oldPwd.value = value
        }
}
