/*
 * Settings card with two rows. The first switches the view model to the settings screen. The
 * second starts an update check and shows the current version name from AppVersion.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class MeSettingsItem(
    private val vm: ToolboxViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        CardContainer(PaddingValues(vertical = 6.dp), 0.dp) {
            AccountRow(
                Icons.Default.Settings, "设置", "主题、深色模式等",
                onClick = { vm.setScreen(AppScreen.SETTINGS) }
            )
            // The subtitle reads AppVersion.name each time this composes, and false is passed
            // unchanged to checkAppUpdate.
            AccountRow(
                Icons.Default.SystemUpdate, "检测更新", "当前版本 v${AppVersion.name}",
                onClick = { vm.checkAppUpdate(false) }
            )
        }
    }
}
