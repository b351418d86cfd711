/*
 * Pairs each plugin with lowercased name-plus-description text, which searchResults matches
 * queries against.
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.webapp.toolbox.data.PluginItem

@Composable
internal fun buildSearchIndex(plugins: State<List<PluginItem>>): List<SearchablePlugin> {
    // Keyed on the list value, so the index is rebuilt only when a new list arrives.
    return remember(plugins.value) {
        plugins.value.map { item ->
            SearchablePlugin(
                plugin = item,
                searchText = "${item.name}\n${item.description}".lowercase(),
            )
        }
    }
}
