/*
 * Full-width, 52 dp tall outlined button that logs the user out through the view model when
 * pressed.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MeLogoutItem(
    private val vm: ToolboxViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The button keeps no state of its own; each click only calls logout on the view model.
        OutlinedButton(
            onClick = { vm.logout() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            content = { Text("退出登录") }
        )
    }
}
