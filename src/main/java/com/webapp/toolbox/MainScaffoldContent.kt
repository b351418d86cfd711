/*
 * Composable that takes launch and uninstall handlers and renders MainScaffold with the literal 0.
 * Its body is a HomeScreen that gets both handlers unchanged.
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable
import com.webapp.toolbox.data.PluginItem

internal class MainScaffoldContent(private val vm: ToolboxViewModel) : @Composable (
    (PluginItem) -> Unit,
    (PluginItem) -> Unit
) -> Unit {
    @Composable
    override fun invoke(
        launch: (PluginItem) -> Unit,
        uninstall: (PluginItem) -> Unit
    ) {
        MainScaffold(vm, 0, {
            HomeScreen(vm, launch, uninstall)
        })
    }
}
