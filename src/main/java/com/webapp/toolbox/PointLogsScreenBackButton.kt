/*
 * Draws a back arrow icon button that switches the view model to tab index 2 when tapped.
 */
package com.webapp.toolbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class PointLogsScreenBackButton(private val vm: ToolboxViewModel) {
    /**
     * 积分记录页的返回按钮，点击后切换到“我的”标签页（索引 2）。
     *
     */
    @Composable
    operator fun invoke() {
        // The tab index is hardcoded here rather than passed in.
        IconButton(onClick = { vm.selectTab(2) }) {
            Icon(Icons.Rounded.ArrowBack, contentDescription = "返回")
        }
    }
}
