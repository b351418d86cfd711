/*
 * Returns null for every item, so all message items share one content type.
 */
package com.webapp.toolbox

object SystemMessagesContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
