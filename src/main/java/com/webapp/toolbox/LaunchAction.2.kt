package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * Binds one plugin to the launch callback to give its row a no-argument handler.
 */
internal class LaunchAction(
    private val onLaunch: (PluginItem) -> Unit,
    private val plugin: PluginItem,
) : () -> Unit {
    override fun invoke() = onLaunch(plugin)
}
