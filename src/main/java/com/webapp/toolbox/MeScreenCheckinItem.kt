/*
 * Builds the top row of the "me" screen list from observed state. The app config decides whether a
 * check-in button appears, and the check-in status and loading flag set its label and whether it
 * can be tapped. The user session decides what a tap does. The private accessors read each State
 * during composition, so a change to any of them recomposes the row. Taps go to ToolboxViewModel:
 * the button calls checkin or switches to the login screen, and the trailing icon calls
 * refreshUser.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.CheckinStatus
import com.webapp.toolbox.data.UserSession
import com.webapp.toolbox.ui.ToolboxPurple

private fun checkinClickAction(
    vm: ToolboxViewModel,
    user: State<UserSession?>
): () -> Unit {
    // The session is read inside the returned lambda when the button is tapped, not when the row
    // is composed. A tap after sign-out therefore still leads to the login screen. While signed
    // out the button stays enabled, because a null status counts as not checked in, so this branch
    // is reachable.
    return {
        if (user.value == null) {
            vm.setScreen(AppScreen.LOGIN)
        } else {
            vm.checkin()
        }
    }
}

/**
 * This only picks a key for LocalizedText: CHECKED_IN when the status says checked in, CHECKIN
 * otherwise.
 */
private fun checkinLabelKey(checkedIn: Boolean): String {
    return if (checkedIn) Strings.CHECKED_IN else Strings.CHECKIN
}

private fun iconClickAction(vm: ToolboxViewModel): () -> Unit {
    return vm::refreshUser
}

@Composable
private fun checkinButtonContent(
    checkedIn: Boolean,
    loading: State<Boolean>
): Unit {
    // Loading takes priority over checkedIn: while it is true, the spinner and the CHECKINING text
    // show whatever checkedIn is. These children sit inside the Button's content row.
    if (meScreenCheckinLoading(loading)) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(6.dp))
        LocalizedText(Strings.CHECKINING)
    } else {
        LocalizedText(checkinLabelKey(checkedIn))
    }
}

private fun meScreenConfig(state: State<AppConfig?>): AppConfig? {
    return state.value
}

private fun meScreenCheckinStatus(state: State<CheckinStatus?>): CheckinStatus? {
    return state.value
}

private fun meScreenCheckinLoading(state: State<Boolean>): Boolean {
    return state.value
}

/** Top row of the "me" screen: the check-in button (when enabled in the config) and an icon button. */
internal class MeScreenCheckinItem(
    private val configState: State<AppConfig?>,
    private val checkinStatusState: State<CheckinStatus?>,
    private val checkinLoadingState: State<Boolean>,
    private val vm: ToolboxViewModel,
    private val userState: State<UserSession?>
) {
    /**
     * This is a member extension on LazyItemScope, so it can only be called where both this object
     * and a lazy item scope are receivers, for example inside an item block using with(...).
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val config = meScreenConfig(configState)
            // A null config is treated the same as checkinEnabled being false.
            if (config?.checkinEnabled == true) {
                val status = meScreenCheckinStatus(checkinStatusState)
                // For example, a null status with loading false gives enabled = true and the
                // CHECKIN label. A status with checkedIn true gives enabled = false and the
                // CHECKED_IN label.
                val checkedIn = status?.checkedIn == true
                val loading = meScreenCheckinLoading(checkinLoadingState)
                // The button is disabled once checked in or while a check-in is running, so
                // repeated taps cannot start a second checkin. RoundedCornerShape(50) means 50
                // percent corners, which gives a pill shape.
                Button(
                    onClick = checkinClickAction(vm, userState),
                    modifier = Modifier.height(34.dp),
                    enabled = !checkedIn && !loading,
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ToolboxPurple,
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
                ) {
                    // The State itself is passed, not its value, so checkinButtonContent reads the
                    // loading flag again on its own.
                    checkinButtonContent(checkedIn = checkedIn, loading = checkinLoadingState)
                }
            } else {
                // Keeps the icon button at the end of the row when check-in is off
                Spacer(Modifier.width(1.dp))
            }
            // Tapping the refresh icon runs refreshUser whether check-in is enabled or not.
            IconButton(onClick = iconClickAction(vm)) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }
    }
}
