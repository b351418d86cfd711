/*
 * Wraps onDismiss so that closing the dialog is ignored while submitting is true.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

/**
 * 关闭弹窗守卫：提交中不允许关。
 */
class ChangePasswordDismissGuard(
    private val onDismiss: () -> Unit,
    private val submitting: MutableState<Boolean>
) : () -> Unit {
        override fun invoke() {
            if (!submitting.value) onDismiss()
        }
}
