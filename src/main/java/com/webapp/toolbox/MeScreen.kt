package com.webapp.toolbox

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.data.UserSession

/** The "me" tab: check-in row, profile, account rows, system messages, settings and logout. */
@Composable
internal fun MeScreen(vm: ToolboxViewModel) {
    val context = LocalContext.current
    val user = vm.user.collectAsStateWithLifecycle()
    val config = vm.config.collectAsStateWithLifecycle()
    val checkinStatus = vm.checkinStatus.collectAsStateWithLifecycle()
    val checkinLoading = vm.checkinLoading.collectAsStateWithLifecycle()
    val systemUnread = vm.systemUnread.collectAsStateWithLifecycle()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { with(MeScreenCheckinItem(config, checkinStatus, checkinLoading, vm, user)) { invoke() } }
        item { with(MeScreenProfileItem(user, vm)) { invoke() } }
        item { with(MeAccountItem(config, user, vm, context)) { Content() } }
        item {
            CardContainer(PaddingValues(vertical = 6.dp), 0.dp) {
                AccountRow(
                    Icons.Default.Notifications, "系统消息",
                    if (systemUnread.value > 0) "未读消息 ${systemUnread.value} 条" else "暂无未读消息",
                    onClick = MeScreenMessagesClick(vm)
                )
            }
        }
        item { with(MeSettingsItem(vm)) { Content() } }
        if (user.value != null) {
            item { with(MeLogoutItem(vm)) { Content() } }
        }
    }
}

/** Starts a rewarded ad; a context that is not an Activity passes null, which watchAd refuses. */
internal class WatchAdClick(
    private val vm: ToolboxViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        vm.watchAd(context as? Activity)
    }
}

/** Opens the points log and loads its first page, or login when signed out. */
internal class PointsClick(
    private val vm: ToolboxViewModel,
    private val user: State<UserSession?>
) : () -> Unit {
    override fun invoke() {
        if (user.value == null) {
            vm.setScreen(AppScreen.LOGIN)
        } else {
            vm.setScreen(AppScreen.POINT_LOGS)
            vm.loadPointLogs(reset = true)
        }
    }
}

/** Opens card-code recharge, or login when signed out. */
internal class RechargeClick(
    private val vm: ToolboxViewModel,
    private val user: State<UserSession?>
) : () -> Unit {
    override fun invoke() {
        vm.setScreen(if (user.value == null) AppScreen.LOGIN else AppScreen.CARD_RECHARGE)
    }
}

/** Opens the invite screen and loads the invite info with both lists, or login when signed out. */
internal class InviteClick(
    private val vm: ToolboxViewModel,
    private val user: State<UserSession?>
) : () -> Unit {
    override fun invoke() {
        if (user.value == null) {
            vm.setScreen(AppScreen.LOGIN)
        } else {
            vm.setScreen(AppScreen.INVITE)
            vm.loadInviteInfo()
        }
    }
}

/** The e-mail row only shows the address; a tap does nothing. */
internal object EmailClick : () -> Unit {
    override fun invoke() = Unit
}

/** Check-in label keys; each key is the text LocalizedText shows. */
internal object Strings {
    const val CHECKED_IN = "今日已签到"
    const val CHECKIN = "待签到"
    const val CHECKINING = "签到中"
}

@Composable
internal fun LocalizedText(key: String) {
    Text(key, fontSize = 13.sp)
}
