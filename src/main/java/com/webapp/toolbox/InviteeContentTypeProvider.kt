/*
 * Applies contentType to the InviteeItem at a given index; an out-of-range index throws.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.InviteeItem

internal class InviteeContentTypeProvider(
    private val contentType: Function1<InviteeItem, Any?>,
    private val items: List<InviteeItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
