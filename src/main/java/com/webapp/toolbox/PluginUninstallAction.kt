/*
 * Runs a confirmed uninstall of one plugin. It clears the uninstall prompt and then uses
 * activePluginIdState as a one-operation-at-a-time guard. If another plugin operation already
 * holds the guard, it only shows an info toast. Otherwise it claims the guard with this plugin's
 * id and launches a coroutine that shows loading, uninstalls the plugin, refreshes the view
 * model's installed state on success and shows the result as a toast.
 */
package com.webapp.toolbox

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.garvidex.plugin.framework.ui.PluginToastKind
import com.webapp.toolbox.data.PluginItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PluginUninstallAction(
    private val overlayController: PluginOverlayController,
    private val plugin: PluginItem,
    private val scope: CoroutineScope,
    private val pendingUninstallState: MutableState<PluginItem?>,
    private val activePluginIdState: MutableState<Long?>,
    private val context: Context,
    private val viewModel: ToolboxViewModel,
) : () -> Unit {
    override fun invoke() {
        setPendingUninstall(pendingUninstallState, null)
        if (getActivePluginId(activePluginIdState) != null) {
            overlayController.showToast("请等待当前插件操作完成", PluginToastKind.INFO)
            return
        }
        // The id is claimed before launching, so a second call made before the coroutine starts
        // also sees a non-null id and is turned away.
        setActivePluginId(activePluginIdState, plugin.id)
        scope.launch {
            try {
                overlayController.showLoading("正在卸载 ${plugin.name}")
                PluginRuntime.uninstall(context, plugin).onSuccess {
                    viewModel.refreshInstalledState(plugin)
                    overlayController.showToast("插件已卸载", PluginToastKind.SUCCESS)
                }.onFailure { error ->
                    overlayController.showToast(error.message ?: "插件卸载失败", PluginToastKind.ERROR)
                }
            } finally {
                // Running in finally means loading is hidden and the guard released even when the
                // uninstall throws or the coroutine is cancelled.
                overlayController.hideLoading()
                setActivePluginId(activePluginIdState, null)
            }
        }
    }
}
