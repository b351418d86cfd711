/*
 * Holds one page of PluginItem results, its page number and whether more pages follow.
 */
package com.webapp.toolbox.data

data class PluginPage(
    val items: List<PluginItem>,
    val page: Int,
    val hasMore: Boolean,
)
