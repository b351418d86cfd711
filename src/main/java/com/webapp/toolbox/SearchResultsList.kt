/*
 * Fills a lazy column with the current search results. Each plugin becomes a row keyed by its id,
 * tagged with one shared content type and drawn by ItemContent. When there are no results, a
 * single message item is added instead.
 */
package com.webapp.toolbox

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.webapp.toolbox.data.PluginItem

internal class SearchResultsList(
    private val results: State<List<PluginItem>>,
    private val onUninstall: (PluginItem) -> Unit,
    private val onLaunch: (PluginItem) -> Unit,
    private val installedPackages: State<Set<String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once, so the count, key and content-type lookups all index the same
        // list.
        val items = results.value
        val itemContent = ItemContent(items, onUninstall, onLaunch, installedPackages)
        lazyColumn.items(
            count = items.size,
            key = ItemKeyFactory(PluginIdKey, items),
            contentType = ItemContentTypeFactory(PluginContentType, items),
            itemContent = { itemContent(this, it) },
        )
        // With zero results, the items call adds nothing, so the message becomes the column's only
        // entry.
        if (results.value.isEmpty()) {
            lazyColumn.item { SearchEmptyResultMessage() }
        }
    }
}
