/*
 * A stateless, shared no-op callback; calling it does nothing.
 */
package com.webapp.toolbox

internal object StorageDialogDismissIgnorer : () -> Unit {
    override fun invoke() = Unit
}
