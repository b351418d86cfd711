/*
 * Key function that ignores its argument and always returns null.
 */
package com.webapp.toolbox

internal object InviteeDefaultKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
