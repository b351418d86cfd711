/*
 * Uses a plugin's id as its lazy-list key, so ids must be unique.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

internal object PluginIdKey : (PluginItem) -> Any {
    override fun invoke(plugin: PluginItem): Any = plugin.id
}
