/*
 * Extracts the underlying plugin item from a searchable wrapper.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

internal object PluginSelector : (SearchablePlugin) -> PluginItem {
    override fun invoke(searchable: SearchablePlugin): PluginItem = searchable.plugin
}
