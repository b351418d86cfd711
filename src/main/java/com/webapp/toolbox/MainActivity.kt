/*
 * Hosts the Compose UI and turns login or profile navigation requests into Compose state passed to
 * ToolboxRoot. A request comes from boolean extras on the launching or new intent or, when the
 * intent has none, from UserManager.consumePendingHostRequest, which is also polled on every
 * resume. Each accepted request gets a fresh increasing id.
 */
package com.webapp.toolbox

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import com.quararex.box.api.UserManager

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so assigning it recomposes ToolboxRoot with the new request.
     */
    private var hostOpenRequest by mutableStateOf<HostOpenRequest?>(null)
    private var hostOpenRequestId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // The pending request is consulted only when the intent has none, since
        // updateHostOpenRequest returns non-null Unit.
        intent.requestFromIntent()?.let(::updateHostOpenRequest)
            ?: UserManager.consumePendingHostRequest()?.let(::updateHostOpenRequest)
        setContent {
            ToolboxRoot(hostOpenRequest = hostOpenRequest)
        }
    }

    override fun onResume() {
        super.onResume()
        UserManager.consumePendingHostRequest()?.let(::updateHostOpenRequest)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls see this intent instead of the first.
        setIntent(intent)
        intent.requestFromIntent()?.let(::updateHostOpenRequest)
            ?: UserManager.consumePendingHostRequest()?.let(::updateHostOpenRequest)
    }

    private fun Intent.requestFromIntent(): UserManager.HostNavigationRequest? {
        // Login wins when both flags are set; with neither, any message is dropped and null
        // returned.
        val destination = when {
            getBooleanExtra(UserManager.EXTRA_OPEN_LOGIN, false) -> UserManager.HOST_DESTINATION_LOGIN
            getBooleanExtra(UserManager.EXTRA_OPEN_PROFILE, false) -> UserManager.HOST_DESTINATION_PROFILE
            else -> null
        }
        val message = getStringExtra(UserManager.EXTRA_HOST_MESSAGE)
        // Removed after reading, so reading this Intent object again yields no request.
        removeExtra(UserManager.EXTRA_OPEN_LOGIN)
        removeExtra(UserManager.EXTRA_OPEN_PROFILE)
        removeExtra(UserManager.EXTRA_HOST_MESSAGE)
        return destination?.let { UserManager.HostNavigationRequest(it, message) }
    }

    private fun updateHostOpenRequest(request: UserManager.HostNavigationRequest) {
        // Unknown destinations are dropped without touching the id or current request.
        val destination = when (request.destination) {
            UserManager.HOST_DESTINATION_LOGIN -> HostDestination.LOGIN
            UserManager.HOST_DESTINATION_PROFILE -> HostDestination.PROFILE
            else -> return
        }
        // Keeps two otherwise identical requests, such as opening login twice, distinct.
        hostOpenRequestId += 1
        hostOpenRequest = HostOpenRequest(destination, hostOpenRequestId, request.message)
    }
}
