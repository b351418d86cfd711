/*
 * Back icon button whose click selects tab index 0 on the view model; it holds no state of its
 * own.
 */
package com.webapp.toolbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class MessagesBackButton(private val vm: ToolboxViewModel) {
    @Composable
    fun Content() {
        IconButton(
            onClick = { vm.selectTab(0) },
            content = { Icon(Icons.Default.ArrowBack, "返回") }
        )
    }
}
