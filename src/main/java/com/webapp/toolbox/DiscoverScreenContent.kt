package com.webapp.toolbox

import androidx.compose.runtime.Composable

/**
 * Parameterless content slot that renders DiscoverScreen for the vm given at construction.
 */
private class DiscoverScreenContent(private val vm: ToolboxViewModel) : () -> Unit {
    @Composable
    override fun invoke() {
        DiscoverScreen(vm)
    }
}
