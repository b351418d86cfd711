/*
 * Renders the change-password confirm button's content, which switches between a small spinner and
 * a label based on a shared submitting flag.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 确认修改按钮内容。
 */
class ChangePasswordButtonContent(
    private val submitting: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
        @Composable
        override fun invoke(scope: RowScope) {
            // Reading submitting.value here makes the content recompose whenever the flag flips,
            // so the spinner replaces the label while a request runs.
            if (submitting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Text("确认修改")
            }
        }
}
