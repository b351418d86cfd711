/*
 * Decides, for one plugin, whether to launch it or to ask for an install. The requirement lookup
 * runs on the IO dispatcher inside runCatching, so any exception it throws becomes a failure
 * result and does not escape. A READY requirement launches the plugin through runPlugin unless
 * redirectToLoginIfRequired returns true. Every other requirement type is stored as a
 * PendingPluginInstall for the install prompt. A failed lookup is reported with the plugin's id
 * and slug and is also shown as an error toast.
 */
package com.webapp.toolbox

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.garvidex.plugin.framework.ui.PluginToastKind
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.PluginItem
import com.webapp.toolbox.data.UserSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PluginRequirementCheck(
    private val context: Context,
    private val plugin: PluginItem,
    private val viewModel: ToolboxViewModel,
    private val userState: State<UserSession?>,
    private val overlayController: PluginOverlayController,
    private val activePluginIdState: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val configState: State<AppConfig?>,
    private val pendingState: MutableState<PendingPluginInstall?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Only the lookup itself runs on IO. The onSuccess and onFailure handlers run after
        // withContext returns, back on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            runCatching { PluginRuntime.requirement(context, plugin) }
        }.onSuccess { requirement ->
            Log.d("PluginLaunchHost", "requirement slug=${plugin.slug} type=${requirement.type}")
            if (requirement.type == PluginRequirementType.READY) {
                // When this returns true, the launch is skipped, so the plugin does not start
                // while a login redirect is in progress.
                if (!redirectToLoginIfRequired(viewModel, userState, plugin)) {
                    runPlugin(
                        overlayController = overlayController,
                        viewModel = viewModel,
                        activePluginIdState = activePluginIdState,
                        scope = scope,
                        context = context,
                        configState = configState,
                        userState = userState,
                        plugin = plugin,
                        allowExternalIfInstalled = false,
                    )
                }
            } else {
                // Non-READY types, such as UPDATE, keep the full requirement, which
                // PluginInstallButtonLabel reads to choose its wording.
                setPendingInstall(pendingState, PendingPluginInstall(plugin, requirement))
            }
        }.onFailure { error ->
            ErrorReporter.report(
                context = context,
                throwable = error,
                component = "plugin.runtime.requirement",
                pluginPackage = plugin.packageName.takeIf { it.isNotBlank() },
                extra = mapOf(
                    "plugin_id" to plugin.id,
                    "plugin_slug" to plugin.slug,
                ),
            )
            // Uses a generic "status check failed" message when the error carries no message.
            overlayController.showToast(error.message ?: "插件状态检查失败", PluginToastKind.ERROR)
        }
    }
}
