package com.webapp.toolbox

import androidx.compose.runtime.State
import com.webapp.toolbox.data.UserSession

/** Opens the login screen when the user name is tapped while signed out. */
internal class MeScreenUserClick(
    private val vm: ToolboxViewModel,
    private val userState: State<UserSession?>
) : () -> Unit {
    /**
     * Checks the session at tap time. When signed in, the tap does nothing.
     */
    override fun invoke() {
        if (meScreenUser(userState) == null) vm.setScreen(AppScreen.LOGIN)
    }
}
