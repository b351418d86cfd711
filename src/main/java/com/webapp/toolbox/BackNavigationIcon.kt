package com.webapp.toolbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * BackNavigationIcon
 *
 * Navigation icon of the download manager top bar; calls [onBack] when pressed.
 *
 * 中文说明：下载管理页面顶栏的返回按钮。
 */
internal class BackNavigationIcon(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    /**
     * Implemented as a composable function type, so an instance can be passed wherever a
     * navigation icon lambda is expected.
     */
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
