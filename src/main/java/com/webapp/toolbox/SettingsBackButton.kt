/*
 * Draws a back-arrow icon button that switches the view model to tab 2 when pressed.
 */
package com.webapp.toolbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsBackButton(vm: ToolboxViewModel) {
    // The content description gives the icon an accessibility label.
    IconButton(
        onClick = { vm.selectTab(2) },
        content = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
        },
    )
}
