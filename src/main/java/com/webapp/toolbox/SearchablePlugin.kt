package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * File-private: keeps each PluginItem together with its searchText string.
 */
private data class SearchablePlugin(
    val plugin: PluginItem,
    val searchText: String
)
