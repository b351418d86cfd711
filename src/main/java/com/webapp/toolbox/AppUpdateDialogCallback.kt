/*
 * Provides a shared no-op callback for any parameter expecting () -> Unit.
 */
package com.webapp.toolbox

internal object AppUpdateDialogCallback : () -> Unit {
    override fun invoke() = Unit
}
