/*
 * Wraps DiscoverScreen as a reusable composable lambda bound to one ToolboxViewModel.
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable

internal class DiscoverScreenContent(private val vm: ToolboxViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DiscoverScreen(vm)
    }
}
