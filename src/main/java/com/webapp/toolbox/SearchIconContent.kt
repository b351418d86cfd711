/*
 * Draws a search icon button. Tapping it runs ClearSearchAction, which selects tab 0 on the shared
 * view model and does not touch any query text.
 */
package com.webapp.toolbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SearchIconContent(private val vm: ToolboxViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = ClearSearchAction(vm)) {
            Icon(
                Icons.Default.Search,
                contentDescription = "빠른 메뉴로 이동",
            )
        }
    }
}
