/*
 * Runs one plugin launch as a suspend function. It either installs the plugin through
 * PluginRuntime and turns each transfer stage into progress overlay text, or it opens an already
 * installed plugin behind a loading overlay. The result decides which toasts appear and, after a
 * successful install, triggers a refresh of the view model's installed state. However the launch
 * ends, the overlays are hidden and the active plugin id is cleared. After a successful install,
 * runPlugin is called again with the same collaborators unless redirectToLoginIfRequired returns
 * true.
 */
package com.webapp.toolbox

import android.content.Context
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

internal class PluginLaunchCoroutine(
    private val install: Boolean,
    private val context: Context,
    private val plugin: PluginItem,
    private val overlayController: PluginOverlayController,
    private val configState: State<AppConfig?>,
    private val vm: ToolboxViewModel,
    private val activePluginIdState: MutableState<Long?>,
    private val userState: State<UserSession?>,
    private val scope: CoroutineScope
) : suspend (CoroutineScope) -> Unit {
    /**
     * 安装并打开插件，或直接打开已安装的插件。
     *
     * 结束后收起加载与进度浮层并清除当前插件；安装成功且无需跳转登录时再次直接打开插件。
     *
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // This flag is set only after a successful install, so the follow-up runPlugin call
        // happens outside the try block, after cleanup has already cleared the active plugin id.
        var installed = false
        try {
            val installType = if (install) {
                withContext(Dispatchers.IO) {
                    // The requirement lookup runs on the IO dispatcher. runCatching turns a failed
                    // lookup into null, and a null here makes the INSTALLING subtitle fall back to
                    // the generic install text.
                    runCatching { PluginRuntime.requirement(context, plugin).type }.getOrNull()
                }
            } else null
            val result = if (install) {
                // The progress callback can report DOWNLOADING more than once, and this flag makes
                // sure reportPluginDownload runs only once per launch.
                var downloadReported = false
                PluginRuntime.installAndLaunch(context, plugin, pluginLaunchHostConfig(configState), false) { progress ->
                    if (progress.stage == PluginTransferStage.DOWNLOADING && !downloadReported) {
                        downloadReported = true
                        vm.reportPluginDownload(plugin)
                    }
                    val title = when (progress.stage) {
                        PluginTransferStage.PREPARING -> "准备下载"
                        PluginTransferStage.DOWNLOADING -> "正在下载 ${plugin.name}"
                        PluginTransferStage.VERIFYING -> "正在校验插件"
                        PluginTransferStage.INSTALLING -> "正在安装插件"
                        PluginTransferStage.OPENING -> "正在打开插件"
                    }
                    val subtitle = when (progress.stage) {
                        PluginTransferStage.PREPARING -> "正在获取下载地址"
                        PluginTransferStage.DOWNLOADING -> "下载完成后将自动安装"
                        PluginTransferStage.VERIFYING -> "检查文件大小和完整性"
                        PluginTransferStage.INSTALLING -> when (installType) {
                            PluginRequirementType.UPDATE -> "正在更新插件"
                            PluginRequirementType.REPAIR -> "正在重新安装插件"
                            else -> "正在安装插件"
                        }
                        PluginTransferStage.OPENING -> "安装完成"
                    }
                    overlayController.showProgress(
                        title = title,
                        message = subtitle,
                        progress = progress.fraction,
                        downloadedBytes = progress.downloadedBytes,
                        totalBytes = progress.totalBytes
                    )
                }
            } else {
                // The path for an already installed plugin shows only the loading overlay and
                // never the progress overlay.
                overlayController.showLoading("正在打开 ${plugin.name}")
                PluginRuntime.launchInstalled(context, plugin)
            }
            // Only the install path refreshes the installed state and sets installed. With install
            // false, installed stays false, so there is no second launch.
            if (result.isSuccess && install) {
                vm.refreshInstalledState(plugin)
                installed = true
                overlayController.showToast("插件安装完成", PluginToastKind.SUCCESS)
            }
            // A failure on either path shows an error toast, and a null message falls back to the
            // default text.
            result.exceptionOrNull()?.let { overlayController.showToast(it.message ?: "插件启动失败", PluginToastKind.ERROR) }
        } finally {
            // Both overlays are hidden whichever one was shown. Because this runs in finally, it
            // also happens when an exception or cancellation escapes the try block.
            overlayController.hideLoading()
            overlayController.hideProgress()
            setActivePluginId(activePluginIdState, null)
        }
        // If redirectToLoginIfRequired returns true, runPlugin is skipped.
        if (installed && !redirectToLoginIfRequired(vm, userState, plugin)) {
            runPlugin(
                overlayController = overlayController,
                viewModel = vm,
                activePluginIdState = activePluginIdState,
                scope = scope,
                context = context,
                configState = configState,
                userState = userState,
                plugin = plugin,
                allowExternalIfInstalled = false
            )
        }
    }

}
