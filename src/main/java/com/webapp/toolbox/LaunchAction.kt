/*
 * Zero-argument callback bound to one plugin, so invoking it calls onLaunch with that plugin.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

internal class LaunchAction(private val onLaunch: (PluginItem) -> Unit, private val plugin: PluginItem) : () -> Unit {
    override fun invoke() = onLaunch(plugin)
}
