/*
 * Function object that returns the plugin's id as an untyped Any? value.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

private object PluginIdSelector : (PluginItem) -> Any? {
    override fun invoke(plugin: PluginItem): Any? = plugin.id
}
