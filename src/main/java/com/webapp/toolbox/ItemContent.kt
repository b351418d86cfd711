/*
 * Renders one row of a lazy plugin list. It looks up the item by index, checks whether its package
 * name is in the installed-package set, and passes PluginRow per-item uninstall and launch
 * callbacks built from the shared handlers and that item.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.webapp.toolbox.data.PluginItem

internal class ItemContent(
    private val items: List<PluginItem>,
    private val onUninstall: (PluginItem) -> Unit,
    private val onLaunch: (PluginItem) -> Unit,
    private val installedPackages: State<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading installedPackages.value during composition subscribes this row to the set, so
        // its installed flag updates when the set changes.
        val installed =
            item.packageName in installedPackages.value
        // Keyed on both handler and item, so the wrapper is rebuilt only when either changes and
        // stays the same object across recompositions.
        val onUninstallItem = remember(onUninstall, item) {
            UninstallAction(onUninstall, item)
        }
        val onLaunchItem = remember(onLaunch, item) {
            LaunchAction(onLaunch, item)
        }
        PluginRow(
            item = item,
            installed = installed,
            onUninstall = onUninstallItem,
            onLaunch = onLaunchItem,
        )
    }
}
