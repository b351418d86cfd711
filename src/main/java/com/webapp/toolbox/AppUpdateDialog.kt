/*
 * Renders the update prompt purely from the caller's state and starts nothing itself: taps are
 * only reported through onStartUpdate and onDismiss, and the caller decides what isUpdating and
 * updateMsg show next. While isUpdating is true, the "later" button is disabled and outside taps
 * go to AppUpdateDialogCallback instead of onDismiss. A null appUpdateInfo returns before any UI
 * is emitted.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.webapp.toolbox.data.AppUpdateInfo
import com.webapp.toolbox.ui.ToolboxPurple

/**
 * 应用更新弹窗：新版本号、更新内容、更新按钮和进度提示。没有更新信息时不显示。
 */
@Composable
internal fun AppUpdateDialog(
    appUpdateInfo: AppUpdateInfo?,
    isUpdating: Boolean,
    updateMsg: String?,
    onStartUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val info = appUpdateInfo ?: return
    // Built on every recomposition from isUpdating and info, then drawn inside the confirm
    // button's RowScope through with(buttonContent).
    val buttonContent = AppUpdateDialogButtonContent(isUpdating, info)
    AlertDialog(
        // A download in progress is not dismissed by tapping outside.
        onDismissRequest = if (isUpdating) AppUpdateDialogCallback else onDismiss,
        title = { Text("发现新版本 v${info.versionName}") },
        text = {
            Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // Long release notes scroll inside the 320.dp height cap instead of pushing the
                // buttons off screen.
                Text(info.content, fontSize = 14.sp)
                updateMsg?.let {
                    Text(it, modifier = Modifier.padding(top = 12.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onStartUpdate,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ToolboxPurple),
            ) { with(buttonContent) { invoke() } }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isUpdating) { Text("稍后再说") } },
        shape = RoundedCornerShape(24.dp),
    )
}
