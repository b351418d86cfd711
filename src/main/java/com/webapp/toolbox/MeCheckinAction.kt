/*
 * A check-in action that opens the login screen when there is no session, and otherwise asks the
 * view model to check in.
 */
package com.webapp.toolbox

import androidx.compose.runtime.State
import com.webapp.toolbox.data.UserSession

class MeCheckinAction(
    private val vm: ToolboxViewModel,
    private val user: State<UserSession?>
) : () -> Unit {
    override fun invoke() {
        if (user.value == null) vm.setScreen(AppScreen.LOGIN) else vm.checkin()
    }
}
