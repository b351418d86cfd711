package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * Keeps each PluginItem together with its searchText string.
 */
internal data class SearchablePlugin(
    val plugin: PluginItem,
    val searchText: String
)
