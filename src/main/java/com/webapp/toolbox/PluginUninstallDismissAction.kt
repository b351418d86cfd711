/*
 * Handles dismissal of the uninstall prompt. Invoking it sets the pending uninstall state to null
 * and starts nothing else.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

import com.webapp.toolbox.data.PluginItem

internal class PluginUninstallDismissAction(
    private val pendingUninstallState: MutableState<PluginItem?>,
) : () -> Unit {
    override fun invoke() {
        setPendingUninstall(pendingUninstallState, null)
    }
}
