/*
 * Returns an InviteeItem's id as an untyped key value.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.InviteeItem

internal object InviteeIdSelector : Function1<InviteeItem, Any> {
    override operator fun invoke(item: InviteeItem): Any = item.id
}
