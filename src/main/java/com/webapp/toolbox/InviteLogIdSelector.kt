/*
 * Returns an InviteLogItem's id as an untyped key value.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.InviteLogItem

internal object InviteLogIdSelector : Function1<InviteLogItem, Any> {
    override operator fun invoke(item: InviteLogItem): Any = item.id
}
