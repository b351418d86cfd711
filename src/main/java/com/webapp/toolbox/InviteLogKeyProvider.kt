/*
 * Resolves an index to a key by applying key to the InviteLogItem at that index; an index outside
 * items throws.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.InviteLogItem

internal class InviteLogKeyProvider(
    private val key: Function1<InviteLogItem, Any>,
    private val items: List<InviteLogItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items.get(index))
}
