/*
 * Uses each message's id as its lazy list item key.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.MessageItem

object SystemMessageKey : (MessageItem) -> Any {
    override fun invoke(message: MessageItem): Any = message.id
}
