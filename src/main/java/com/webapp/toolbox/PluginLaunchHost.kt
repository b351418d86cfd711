/*
 * A composable host holds three remembered states: the id of the plugin being worked on, a pending
 * install request and a pending uninstall. The launch callback handed to content refuses while an
 * id is set, and otherwise starts PluginRequirementCheck in the host's scope, which receives all
 * states. Each dialog shows while its state is non-null, so any code setting pendingState or
 * pendingUninstallState opens it. runPlugin claims the id and starts PluginLaunchCoroutine, and
 * the small setters and getters are the access points for these states.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.garvidex.plugin.framework.ui.PluginToastKind
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.PluginItem
import com.webapp.toolbox.data.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the plugin flow for the lists it wraps: content gets the launch and uninstall callbacks;
 * the install prompt and the uninstall confirmation are drawn here.
 */
@Composable
internal fun PluginLaunchHost(
    vm: ToolboxViewModel,
    overlayController: PluginOverlayController,
    content: @Composable (launch: (PluginItem) -> Unit, uninstall: (PluginItem) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means idle; otherwise it holds the id of the plugin being installed or launched, set by
    // runPlugin.
    val activePluginIdState = remember { mutableStateOf<Long?>(null) }
    val pendingState = remember { mutableStateOf<PendingPluginInstall?>(null) }
    val pendingUninstallState = remember { mutableStateOf<PluginItem?>(null) }
    val configState = vm.config.collectAsStateWithLifecycle()
    val userState = vm.user.collectAsStateWithLifecycle()

    // New callback lambdas are built on every recomposition; each reads the states when tapped,
    // not when composed.
    content(
        { plugin ->
            // One plugin operation at a time, as PluginUninstallAction also enforces.
            if (getActivePluginId(activePluginIdState) != null) {
                overlayController.showToast("请等待当前插件操作完成", PluginToastKind.INFO)
            } else {
                // rememberCoroutineScope is cancelled when the host leaves composition, cancelling
                // checks still running.
                scope.launch(
                    block = PluginRequirementCheck(
                        context, plugin, vm, userState, overlayController,
                        activePluginIdState, scope, configState, pendingState,
                    )
                )
            }
        },
        { plugin -> setPendingUninstall(pendingUninstallState, plugin) },
    )

    // Any requirement type other than UPDATE or REPAIR gets the install wording.
    pendingState.value?.let { request ->
        AlertDialog(
            onDismissRequest = PluginInstallDismissAction(pendingState),
            title = {
                Text(
                    when (request.requirement.type) {
                        PluginRequirementType.UPDATE -> "更新插件"
                        PluginRequirementType.REPAIR -> "修复插件"
                        else -> "安装插件"
                    }
                )
            },
            text = {
                Text(
                    when (request.requirement.type) {
                        // The version shown comes from request.plugin, i.e. the version offered in
                        // the list.
                        PluginRequirementType.UPDATE -> "「${request.plugin.name}」有新版本 ${request.plugin.version}，是否立即更新？"
                        PluginRequirementType.REPAIR -> "「${request.plugin.name}」本地文件异常，需要重新下载安装。"
                        else -> "「${request.plugin.name}」尚未安装，是否下载并安装？"
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = PluginInstallConfirmAction(
                        request, pendingState, overlayController, vm, activePluginIdState,
                        scope, context, configState, userState,
                    )
                ) { with(PluginInstallButtonLabel(request)) { Label() } }
            },
            dismissButton = {
                TextButton(onClick = PluginInstallDismissAction(pendingState)) { Text("取消") }
            },
        )
    }

    // The confirmation names the plugin stored by the uninstall callback.
    pendingUninstallState.value?.let { plugin ->
        AlertDialog(
            onDismissRequest = PluginUninstallDismissAction(pendingUninstallState),
            title = { Text("卸载插件") },
            text = { Text("确定卸载「${plugin.name}」吗？本地插件文件将被删除。") },
            confirmButton = {
                TextButton(
                    onClick = PluginUninstallAction(
                        overlayController, plugin, scope, pendingUninstallState,
                        activePluginIdState, context, vm,
                    )
                ) { Text("卸载") }
            },
            dismissButton = {
                TextButton(onClick = PluginUninstallDismissAction(pendingUninstallState)) { Text("取消") }
            },
        )
    }
}

/** Claims the active id and runs the install (then launch) or the launch of one plugin. */
internal fun runPlugin(
    overlayController: PluginOverlayController,
    viewModel: ToolboxViewModel,
    activePluginIdState: MutableState<Long?>,
    scope: CoroutineScope,
    context: Context,
    configState: State<AppConfig?>,
    userState: State<UserSession?>,
    plugin: PluginItem,
    allowExternalIfInstalled: Boolean,
) {
    // The id is set synchronously, before any coroutine starts, so a second tap immediately
    // afterwards is already refused.
    setActivePluginId(activePluginIdState, plugin.id)
    // Both paths run the same coroutine body; with allowExternalIfInstalled false it starts only
    // inside usePlugin's callback.
    val run = PluginLaunchCoroutine(
        allowExternalIfInstalled, context, plugin, overlayController, configState, viewModel,
        activePluginIdState, userState, scope,
    )
    // A launch (not an install) is announced to the backend as plugin_start.
    if (allowExternalIfInstalled) scope.launch(block = run) else viewModel.usePlugin(plugin) { scope.launch(block = run) }
}

/** A plugin with a backend or a points cost needs an account: with nobody signed in, login opens. */
internal fun redirectToLoginIfRequired(
    viewModel: ToolboxViewModel,
    userState: State<UserSession?>,
    plugin: PluginItem,
): Boolean {
    // Signed in always returns false; signed out, a plugin without backend and costing 0 points
    // returns false, while one costing 5 points opens login and returns true.
    if (userState.value != null || (!plugin.hasBackend && plugin.pointsCost <= 0)) return false
    // The currently selected tab is passed along with the login request.
    viewModel.openLogin(viewModel.selectedTab.value)
    return true
}

/**
 * Writes go through the MutableState, so the dialog above appears or closes on the next
 * recomposition.
 */
internal fun setPendingInstall(state: MutableState<PendingPluginInstall?>, value: PendingPluginInstall?) {
    state.value = value
}

internal fun setPendingUninstall(state: MutableState<PluginItem?>, value: PluginItem?) {
    state.value = value
}

/**
 * Passing null marks the host idle again, letting the launch callback accept a new plugin.
 */
internal fun setActivePluginId(state: MutableState<Long?>, id: Long?) {
    state.value = id
}

internal fun getActivePluginId(state: State<Long?>): Long? = state.value

/**
 * Returns null until the view model has a config.
 */
internal fun pluginLaunchHostConfig(configState: State<AppConfig?>): AppConfig? = configState.value
