package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * Unwraps a search match back to the plugin shown in the list.
 */
internal object PluginSelector : (SearchablePlugin) -> PluginItem {
    override fun invoke(it: SearchablePlugin): PluginItem = it.plugin
}
