/*
 * Zero-argument callback bound to one plugin, so invoking it calls onUninstall with that plugin.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

internal class UninstallAction(private val onUninstall: (PluginItem) -> Unit, private val plugin: PluginItem) : () -> Unit {
    override fun invoke() = onUninstall(plugin)
}
