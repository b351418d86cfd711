/*
 * A callback that does nothing when invoked, for places that require an action.
 */
package com.webapp.toolbox

object LoginEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
