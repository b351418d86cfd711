package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * Binds one plugin to the uninstall callback to give its row a no-argument handler.
 */
internal class UninstallAction(
    private val onUninstall: (PluginItem) -> Unit,
    private val plugin: PluginItem,
) : () -> Unit {
    override fun invoke() = onUninstall(plugin)
}
