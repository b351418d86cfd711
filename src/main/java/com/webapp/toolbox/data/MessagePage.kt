/*
 * Holds one page of messages, an unread count, the page number, and whether more pages follow.
 */
package com.webapp.toolbox.data

data class MessagePage(val items: List<MessageItem>, val unread: Int, val page: Int, val hasMore: Boolean)
