/*
 * Filters the search index by a case-insensitive substring query, and returns every plugin when
 * the query is blank.
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.webapp.toolbox.data.PluginItem

@Composable
internal fun searchResults(
    query: MutableState<String>,
    searchIndex: State<List<SearchablePlugin>>,
): List<PluginItem> {
    // Recomputed only when the query text or the index changes.
    return remember(query.value, searchIndex.value) {
        // Trimming means surrounding spaces never prevent a match.
        val rawQuery = query.value.trim()
        // For example, a query of "  " trims to empty, so all plugins come back in index order.
        if (rawQuery.isBlank()) {
            searchIndex.value.map { it.plugin }
        } else {
            // searchText is stored lowercase, so this makes matching case-insensitive.
            val lowered = rawQuery.lowercase()
            searchIndex.value
                .asSequence()
                .filter { item -> lowered in item.searchText }
                .map { it.plugin }
                .toList()
        }
    }
}
