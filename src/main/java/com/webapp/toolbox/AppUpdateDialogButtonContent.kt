/*
 * Renders the inside of an update dialog's confirm button from two fixed values, showing either a
 * progress spinner or a one-line label.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.webapp.toolbox.data.AppUpdateInfo

/**
 * Both values are set at construction, so showing a new state needs a new instance; invoke extends
 * RowScope, so it can only be called inside a Row.
 */
internal class AppUpdateDialogButtonContent(
    private val updating: Boolean,
    private val info: AppUpdateInfo
) {
    // Shows a spinner while the update runs, otherwise the label for the update mode.
    @Composable
    operator fun RowScope.invoke() {
        if (updating) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.5.dp
            )
        } else {
            // The mode check ignores case, so "Browser" also picks the browser label; any other
            // mode gets the default label.
            Text(
                text = if (info.mode.equals("browser", ignoreCase = true)) "跳转浏览器更新" else "立即更新",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
