package com.webapp.toolbox

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.webapp.toolbox.ui.ToolboxTheme

/**
 * Top of the UI: holds the view model and the shared overlay and snackbar states, applies the
 * theme, and turns view-model messages and host open requests into snackbars and navigation.
 */
@Composable
internal fun ToolboxRoot(hostOpenRequest: HostOpenRequest?) {
    val vm: ToolboxViewModel = viewModel()
    val context = LocalContext.current
    val overlayController = remember { PluginOverlayController() }
    val snackbarHostState = remember { SnackbarHostState() }
    val screenState = vm.screen.collectAsStateWithLifecycle()
    val loadingState = vm.loading.collectAsStateWithLifecycle()
    val adStatusState = vm.adStatus.collectAsStateWithLifecycle()
    val appUpdateState = vm.appUpdate.collectAsStateWithLifecycle()
    val updatingState = vm.updating.collectAsStateWithLifecycle()
    val updateMsgState = vm.updateMessage.collectAsStateWithLifecycle()
    val darkMode = vm.darkMode.collectAsStateWithLifecycle()
    val followSystem = vm.followSystem.collectAsStateWithLifecycle()
    val error = vm.error.collectAsStateWithLifecycle()
    val adMessage = vm.adMessage.collectAsStateWithLifecycle()
    val storageGrantedState = remember { mutableStateOf(StorageAccess.hasWriteAccess(context)) }

    // Access is granted in the system settings, so it is checked again whenever the app returns.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        storageGrantedState.value = StorageAccess.hasWriteAccess(context)
    }
    // Each message is cleared after its snackbar, so the same text can be shown again later.
    LaunchedEffect(error.value) {
        error.value?.let { snackbarHostState.showSnackbar(it); vm.clearError() }
    }
    LaunchedEffect(adMessage.value) {
        adMessage.value?.let { snackbarHostState.showSnackbar(it); vm.clearAdMessage() }
    }
    // While the update dialog is open it shows the message itself.
    LaunchedEffect(updateMsgState.value, appUpdateState.value) {
        val message = updateMsgState.value
        if (message != null && appUpdateState.value == null) {
            snackbarHostState.showSnackbar(message)
            vm.dismissUpdate()
        }
    }
    LaunchedEffect(hostOpenRequest) {
        val request = hostOpenRequest ?: return@LaunchedEffect
        when (request.destination) {
            HostDestination.LOGIN -> vm.openLogin(vm.selectedTab.value)
            HostDestination.PROFILE -> vm.selectTab(2)
        }
        request.message?.let { snackbarHostState.showSnackbar(it) }
    }

    // The theme's background lies behind every screen, also those that paint none of their own.
    ToolboxTheme(darkTheme = if (followSystem.value) isSystemInDarkTheme() else darkMode.value) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            ToolboxRootContent(
                overlayController = overlayController,
                vm = vm,
                snackbarHostState = snackbarHostState,
                screenState = screenState,
                bootstrapLoadingState = loadingState,
                adStatusState = adStatusState,
                storageGrantedState = storageGrantedState,
                context = context,
                appUpdateState = appUpdateState,
                updatingState = updatingState,
                updateMsgState = updateMsgState
            )
        }
    }
}
