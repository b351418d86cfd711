/*
 * Maps an index to a content type by applying contentType to the InviteLogItem at that index; an
 * out-of-range index throws.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.InviteLogItem

internal class InviteLogContentTypeProvider(
    private val contentType: Function1<InviteLogItem, Any?>,
    private val items: List<InviteLogItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
