/*
 * Renders the theme settings card. It has a row whose icon and subtitle show the current dark and
 * follow-system state, and a switch that turns following the system theme on or off. Tapping the
 * row flips dark mode only while the system is not being followed. Otherwise the tap does nothing.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SettingsItemContent(
    dark: Boolean,
    followSystem: State<Boolean>,
    vm: ToolboxViewModel,
) {
    CardContainer(PaddingValues(vertical = 6.dp), 0.dp) {
        // The icon is a moon when dark is true and a sun otherwise. The trailing lambda is the
        // row's click action.
        AccountRow(
            if (dark) Icons.Default.Bedtime else Icons.Default.WbSunny,
            "\u6df1\u8272\u6a21\u5f0f",
            when {
                // Follow-system is checked first, so its subtitle wins even when dark is also
                // true.
                followSystem.value -> "\u7531\u7cfb\u7edf\u4e3b\u9898\u63a7\u5236"
                dark -> "\u5f53\u524d\u542f\u7528\u6df1\u8272\u4e3b\u9898"
                else -> "\u5f53\u524d\u542f\u7528\u6d45\u8272\u4e3b\u9898"
            },
        ) { if (!followSystem.value) vm.setDarkMode(!dark) }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\u8ddf\u968f\u7cfb\u7edf",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Flipping the switch passes the new checked value straight to setFollowSystem.
            Switch(checked = followSystem.value, onCheckedChange = vm::setFollowSystem)
        }
    }
}
