/*
 * Holds one page of PointLogItem entries, its page number and whether more pages follow.
 */
package com.webapp.toolbox.data

data class PointLogPage(
    val items: List<PointLogItem>,
    val page: Int,
    val hasMore: Boolean,
)
