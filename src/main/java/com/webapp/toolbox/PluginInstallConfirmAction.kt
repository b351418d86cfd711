/*
 * Handles confirmation of a pending plugin install. Invoking it clears the pending request and
 * then passes the request's plugin, together with all the shared launch state, to runPlugin.
 */
package com.webapp.toolbox

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.UserSession

import kotlinx.coroutines.CoroutineScope

internal class PluginInstallConfirmAction(
    private val request: PendingPluginInstall,
    private val pendingState: MutableState<PendingPluginInstall?>,
    private val overlayController: PluginOverlayController,
    private val viewModel: ToolboxViewModel,
    private val activePluginIdState: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val configState: State<AppConfig?>,
    private val userState: State<UserSession?>,
) : () -> Unit {
    override fun invoke() {
        // The prompt state becomes null before runPlugin is called, so the confirm prompt is
        // already dismissed when the launch begins.
        setPendingInstall(pendingState, null)
        // Passes allowExternalIfInstalled as true. The READY path in PluginRequirementCheck passes
        // false instead.
        runPlugin(
            overlayController = overlayController,
            viewModel = viewModel,
            activePluginIdState = activePluginIdState,
            scope = scope,
            context = context,
            configState = configState,
            userState = userState,
            plugin = request.plugin,
            allowExternalIfInstalled = true,
        )
    }
}
