/*
 * Holds one page of invitee rows, its page number, and whether more pages follow.
 */
package com.webapp.toolbox.data

data class InviteePage(val items: List<InviteeItem>, val page: Int, val hasMore: Boolean)
