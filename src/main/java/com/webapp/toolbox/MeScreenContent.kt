/*
 * Wraps MeScreen as a reusable composable lambda bound to one ToolboxViewModel.
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable

internal class MeScreenContent(private val vm: ToolboxViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MeScreen(vm)
    }
}
