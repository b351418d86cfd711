/*
 * One page of invite log entries, with its page number and whether more pages follow.
 */
package com.webapp.toolbox.data

data class InviteLogPage(
    val items: List<InviteLogItem>,
    val page: Int,
    val hasMore: Boolean,
)
