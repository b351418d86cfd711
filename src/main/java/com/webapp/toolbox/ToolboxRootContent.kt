/*
 * Picks which app screen to draw from screenState and layers a global snackbar and up to three
 * status dialogs on top of it, all inside the plugin overlay host. An update dialog is drawn after
 * and outside that host. Each State parameter is read through .value, so a change to any of them
 * recomposes this content. Screen, dialog and update actions go back to the view model, while the
 * dialog parts come from builder functions defined elsewhere.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.garvidex.plugin.framework.ui.PluginOverlayHost
import com.webapp.toolbox.data.AppUpdateInfo

@Composable
internal fun ToolboxRootContent(
    overlayController: PluginOverlayController,
    vm: ToolboxViewModel,
    snackbarHostState: SnackbarHostState,
    screenState: State<AppScreen>,
    bootstrapLoadingState: State<Boolean>,
    adStatusState: State<AdStatus>,
    storageGrantedState: MutableState<Boolean>,
    context: Context,
    appUpdateState: State<AppUpdateInfo?>,
    updatingState: State<Boolean>,
    updateMsgState: State<String?>
) {
    // The overlay controller is passed both to this host and to the launch and invite screens, so
    // they share one overlay.
    PluginOverlayHost(controller = overlayController) {
        // Children of a Box are drawn in order, so the snackbar declared after the screen appears
        // above it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Screen values not listed fall to the else branch and draw no screen, though the
            // snackbar and dialogs still show.
            when (screenState.value) {
                // MainScaffoldContent(vm) returns a function that is called with the launch and
                // uninstall actions PluginLaunchHost supplies; SEARCH uses the same pattern.
                AppScreen.HOME -> PluginLaunchHost(vm = vm, overlayController = overlayController, content = { launch, uninstall -> MainScaffoldContent(vm)(launch, uninstall) })
                AppScreen.SEARCH -> PluginLaunchHost(vm = vm, overlayController = overlayController, content = { launch, uninstall -> searchPluginContent(vm)(launch, uninstall) })
                // DISCOVER and MESSAGES both pass tab index 1, so they mark the same main tab as
                // selected.
                AppScreen.DISCOVER -> MainScaffold(vm, selectedMainTab = 1) { discoverScaffoldContent(vm)() }
                AppScreen.MESSAGES -> MainScaffold(vm, selectedMainTab = 1) { messagesScaffoldContent(vm)() }
                AppScreen.ME -> MainScaffold(vm, selectedMainTab = 2) { meScaffoldContent(vm)() }
                AppScreen.LOGIN -> LoginScreen(vm)
                AppScreen.REGISTER -> RegisterScreen(vm)
                AppScreen.SYSTEM_MESSAGES -> SystemMessagesScreen(vm)
                AppScreen.POINT_LOGS -> PointLogsScreen(vm)
                AppScreen.CARD_RECHARGE -> CardRechargeScreen(vm)
                AppScreen.INVITE -> InviteScreen(vm, overlayController = overlayController)
                AppScreen.SETTINGS -> SettingsScreen(vm)
                // This is the only screen here that takes no view model; it gets just a back
                // action that calls vm.goBack().
                AppScreen.DOWNLOADS -> DownloadManagerScreen(onBack = { vm.goBack() })
                else -> Unit
            }

            // ── 全局 Snackbar ───────────────────────────────────────────
            SnackbarHost(
                snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 82.dp)
            )

            // ── 预加载弹窗 ─────
            if (bootstrapLoadingState.value) {
                // Shown for as long as the bootstrap flag is true; its dismiss behaviour comes
                // from bootstrapDismissAction().
                AlertDialog(
                    onDismissRequest = bootstrapDismissAction(),
                    confirmButton = loadingConfirmButton(),
                    dismissButton = loadingDismissButton(),
                    title = loadingTitle(),
                    text = loadingText(),
                    shape = RoundedCornerShape(24.dp)
                )
            }

            // ── 全局广告状态弹窗 ────────────────────────────────────────
            if (adStatusState.value == AdStatus.LOADING || adStatusState.value == AdStatus.VERIFYING) {
                // Only the LOADING and VERIFYING states open this dialog; any other ad status
                // shows nothing. It can appear at the same time as the bootstrap or storage
                // dialog.
                AlertDialog(
                    onDismissRequest = adDismissAction(),
                    confirmButton = adConfirmButton(),
                    dismissButton = adDismissButton(),
                    title = adStatusTitle(adStatusState),
                    text = adStatusText(adStatusState),
                    shape = RoundedCornerShape(24.dp)
                )
            }

            // ── 存储权限对话框（预加载结束后才判断） ────
            if (!bootstrapLoadingState.value && !storageGrantedState.value) {
                // Requires bootstrap to be finished, so it never overlaps the bootstrap dialog.
                // Nothing in this function writes storageGrantedState.
                AlertDialog(
                    onDismissRequest = storageDialogDismissAction(),
                    confirmButton = storageDialogConfirm(context),
                    title = storageDialogTitle(),
                    text = storageDialogText()
                )
            }
        }
    }

    // ── APP 更新弹窗 ───────────────────────
    AppUpdateDialog(
        appUpdateInfo    = appUpdateState.value,
        isUpdating       = updatingState.value,
        updateMsg        = updateMsgState.value,
        onStartUpdate    = { vm.startUpdate() },
        onDismiss        = { vm.dismissUpdate() }
    )
}
