/*
 * Builds an account card of clickable rows from the current app config and user session. The ad,
 * card-recharge and invite rows appear only when the config is loaded and its matching flag is
 * set, while the points and email rows are always shown. Each subtitle switches to a logged-out
 * text while the session is null. Each click goes to a handler object built from the view model
 * and the needed state.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.UserSession

internal class MeAccountItem(
    private val configState: State<AppConfig?>,
    private val userState: State<UserSession?>,
    private val vm: ToolboxViewModel,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both states are read inside this composable, so a change to either one recomposes the
        // card.
        CardContainer(PaddingValues(vertical = 6.dp), 0.dp) {
            val config = configState.value
            if (config != null && config.adEnabled) {
                AccountRow(
                    Icons.Default.PlayArrow,
                    "观看广告",
                    if (userState.value == null) "未登录账号~" else "奖励 ${config.adRewardPoints} 积分",
                    onClick = WatchAdClick(vm, context)
                )
            }
            // The !! runs only after the null check in the same expression; for example, a session
            // with 120 points shows "120 积分".
            AccountRow(
                Icons.Default.AutoAwesome,
                "积分",
                if (userState.value == null) "未登录账号~" else "${userState.value!!.points} 积分",
                onClick = PointsClick(vm, userState)
            )
            if (config != null && config.cardRechargeEnabled) {
                AccountRow(
                    Icons.Default.CardGiftcard, "卡密充值",
                    if (userState.value == null) "未登录账号~" else "输入卡密兑换积分",
                    onClick = RechargeClick(vm, userState)
                )
            }
            if (config != null && config.inviteEnabled) {
                AccountRow(
                    Icons.Default.GroupAdd, "邀请好友",
                    if (userState.value == null) "登录后邀请好友" else "邀请注册得积分 · 充值返利",
                    onClick = InviteClick(vm, userState)
                )
            }
            // Email falls back to the logged-out text whenever the session is null.
            AccountRow(
                Icons.Default.MailOutline, "邮箱",
                userState.value?.email ?: "未登录账号~",
                onClick = EmailClick
            )
        }
    }
}
