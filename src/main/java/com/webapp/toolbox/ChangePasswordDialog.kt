/*
 * Keeps the three password fields, one shared visibility flag, an error message and a submitting
 * flag as remembered state, and passes them to small helper objects instead of inline lambdas. The
 * single visible flag and toggle serve all three fields, so revealing one reveals all. Outside
 * taps and the cancel button both go through ChangePasswordDismissGuard together with the
 * submitting flag, and the cancel button is also disabled while submitting.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 修改密码弹窗。成功后关闭弹窗；退出登录并转到登录页由 handleChangePasswordResult 完成。
 */
@Composable
internal fun ChangePasswordDialog(vm: ToolboxViewModel, onDismiss: () -> Unit) {
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val visible = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val guard = ChangePasswordDismissGuard(onDismiss, submitting)
    val toggle = { visible.value = !visible.value }
    AlertDialog(
        onDismissRequest = guard,
        title = { Text("修改密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PasswordField("原密码", oldPwd, OldPasswordInput(oldPwd), visible, toggle)
                PasswordField("新密码（至少 6 位）", newPwd, NewPasswordInput(newPwd), visible, toggle)
                PasswordField("确认新密码", confirm, ConfirmPasswordInput(confirm), visible, toggle)
                error.value?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = ChangePasswordConfirm(vm, newPwd, error, confirm, oldPwd, submitting, onDismiss),
                enabled = !submitting.value,
            ) { ChangePasswordButtonContent(submitting).invoke(this) }
        },
        dismissButton = { TextButton(onClick = guard, enabled = !submitting.value) { Text("取消") } },
        shape = RoundedCornerShape(24.dp),
    )
}
