/*
 * Resolves an index to a key by applying key to that InviteeItem; an out-of-range index throws.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.InviteeItem

internal class InviteeKeyProvider(
    private val key: Function1<InviteeItem, Any>,
    private val items: List<InviteeItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items.get(index))
}
