/*
 * Loading state for a category's plugin list; the defaults mean nothing is loaded yet and there is
 * no error.
 */
package com.webapp.toolbox.data

data class CategoryPluginState(
    val items: List<PluginItem> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
)
