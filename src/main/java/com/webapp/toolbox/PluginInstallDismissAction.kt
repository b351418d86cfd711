/*
 * Handles dismissal of the install prompt. Invoking it only sets the pending install state to
 * null.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class PluginInstallDismissAction(
    private val pendingState: MutableState<PendingPluginInstall?>,
) : () -> Unit {
    override fun invoke() {
        setPendingInstall(pendingState, null)
    }
}
