/*
 * Builds the invite screen from ViewModel flows. While inviteInfo is null it shows a spinner or a
 * load-failure text. Once the info is present, everything goes to InviteListBuilder for a
 * LazyColumn, including the paged invitee and log lists with their loading and has-more flags.
 * Saving the poster takes one of two paths: on Android 10 and later, or when write access already
 * exists, it saves at once; otherwise the permission launcher asks first and its callback saves.
 * The rest of the file holds the card pieces the list uses, plus thin aliases that forward to
 * them.
 */
package com.webapp.toolbox

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.garvidex.plugin.framework.ui.PluginToastKind
import com.webapp.toolbox.data.InviteInfo
import com.webapp.toolbox.data.InviteLogItem
import com.webapp.toolbox.data.InviteeItem
import com.webapp.toolbox.ui.ToolboxPurple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Invite friends: code, link and poster, stats, then the invitee and rebate lists (InviteListBuilder). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InviteScreen(vm: ToolboxViewModel, overlayController: PluginOverlayController) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Every flow here is collected with lifecycle awareness and pauses while the screen is below
    // STARTED.
    val infoState = vm.inviteInfo.collectAsStateWithLifecycle()
    val inviteLoading = vm.inviteLoading.collectAsStateWithLifecycle()
    val invitees = vm.invitees.collectAsStateWithLifecycle()
    val inviteesLoading = vm.inviteesLoading.collectAsStateWithLifecycle()
    val inviteesHasMore = vm.inviteesHasMore.collectAsStateWithLifecycle()
    val inviteLogs = vm.inviteLogs.collectAsStateWithLifecycle()
    val inviteLogsLoading = vm.inviteLogsLoading.collectAsStateWithLifecycle()
    val inviteLogsHasMore = vm.inviteLogsHasMore.collectAsStateWithLifecycle()
    // Legacy storage (before Android 10) asks for the write permission first and saves once granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val info = infoState.value
        // The info is read when the permission result arrives. If access is granted but the info
        // is null, nothing is saved and no toast appears.
        if (!granted) overlayController.showToast("未获得存储权限，无法保存海报", PluginToastKind.ERROR)
        else if (info != null) saveInvitePoster(context, info, overlayController, scope)
    }
    // The back arrow returns by selecting tab 2, as the recharge screen does.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("邀请好友") },
                navigationIcon = { IconButton(onClick = { vm.selectTab(2) }) { BackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        val current = infoState.value
        // inviteLoading only decides what replaces missing info: a spinner while it is true, and
        // the failure text once loading ends without data.
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (inviteLoading.value) CircularProgressIndicator()
                else Text("邀请信息加载失败", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // InviteListBuilder receives the State objects rather than their values, so the list
            // content reads the latest paging data whenever it runs.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                content = InviteListBuilder(
                    current, clipboard, overlayController, context, permissionLauncher, scope, infoState,
                    invitees, inviteesLoading, inviteesHasMore, vm, inviteLogs, inviteLogsLoading, inviteLogsHasMore
                )
            )
        }
    }
}

/** Draws the poster (invite link as QR code) off the main thread and saves it to Pictures/Toolbox. */
private fun saveInvitePoster(
    context: Context,
    info: InviteInfo,
    overlayController: PluginOverlayController,
    scope: CoroutineScope
) {
    // The scope comes from rememberCoroutineScope in InviteScreen, so leaving that composition
    // cancels a save in progress.
    scope.launch {
        // The loading overlay stays up from before the bitmap is drawn until save returns.
        overlayController.showLoading("正在保存海报…")
        // Only the drawing moves to Dispatchers.Default. The bitmap comes back to the scope's
        // dispatcher, where save is called.
        val bitmap = withContext(Dispatchers.Default) {
            InvitePoster.buildBitmap(context.getString(R.string.app_name), info.inviteCode, info.inviteUrl)
        }
        val saved = InvitePoster.save(context, bitmap)
        overlayController.hideLoading()
        // Only the null check on save's result is used: any non-null value counts as success.
        if (saved != null) overlayController.showToast("海报已保存到相册", PluginToastKind.SUCCESS)
        else overlayController.showToast("海报保存失败", PluginToastKind.ERROR)
    }
}

/** Code and link with copy buttons, the poster button and the invite stats. */
@Composable
internal fun InviteHeaderCard(
    info: InviteInfo,
    clipboard: ClipboardManager,
    overlayController: PluginOverlayController,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    infoState: State<InviteInfo?>
) {
    // CardContainer's defaults apply here: 16.dp padding and 10.dp spacing between rows.
    CardContainer {
        Text("我的邀请码", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(info.inviteCode, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(
            info.inviteUrl,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Both figures are printed as given. Example: registerReward 50 and rebatePercent 10 show
        // as "50 积分" and "10%".
        Text("好友注册得 ${info.registerReward} 积分，好友充值你得 ${info.rebatePercent}% 返利", fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(info.inviteCode))
                overlayController.showToast("邀请码已复制", PluginToastKind.SUCCESS)
            }, modifier = Modifier.weight(1f)) { Text("复制邀请码") }
            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(info.inviteUrl))
                overlayController.showToast("邀请链接已复制", PluginToastKind.SUCCESS)
            }, modifier = Modifier.weight(1f)) { Text("复制链接") }
        }
        Button(
            onClick = {
                // The latest info is read at tap time; legacy storage without access asks first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !StorageAccess.hasWriteAccess(context)) {
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    // Falls back to the info this card was drawn with if infoState has become null
                    // in the meantime.
                    saveInvitePoster(context, infoState.value ?: info, overlayController, scope)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ToolboxPurple)
        ) { Text("保存邀请海报") }
        Row(Modifier.fillMaxWidth()) {
            // The three stats share the row equally through the weight set in InviteStat.
            InviteStat("已邀请", "${info.inviteeCount} 人")
            InviteStat("注册奖励", "${info.registerRewardTotal} 积分")
            InviteStat("充值返利", "${info.rebateTotal} 积分")
        }
    }
}

@Composable
private fun RowScope.InviteStat(label: String, value: String) {
    // weight(1f) is only available on the RowScope receiver, which is why InviteStat is declared
    // as an extension on it.
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.SemiBold)
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun CardHeader(title: String, subtitle: String? = null) {
    // Bottom alignment lines up the lower edges of the larger title and the smaller subtitle.
    Row(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Without a subtitle the spacer is also left out, so the title stands alone.
        if (subtitle != null) {
            Spacer(Modifier.width(8.dp))
            Text(subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun EmptyCardHint(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** Rounded full-width card that stacks its content in a column. */
@Composable
internal fun CardContainer(
    contentPadding: PaddingValues = PaddingValues(16.dp),
    spacing: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // contentPadding defaults to 16.dp on every side. The recharge screen passes 0.dp so its
    // content reaches the card's edges.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(Modifier.padding(contentPadding), verticalArrangement = Arrangement.spacedBy(spacing), content = content)
    }
}

@Composable
internal fun LoadingRow(text: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun LoadMoreRow(label: String, onClick: () -> Unit) {
    // The button spans the full width, so the whole row is tappable.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
}

/** One invitee: name, e-mail and join time, with the rebates earned from them. */
@Composable
internal fun InviteeCard(invitee: InviteeItem) {
    // weight(1f) on the left column pushes the reward column to the row's end.
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(invitee.username, fontWeight = FontWeight.SemiBold)
            // email and createdAt are shown exactly as received, joined by a dot, with no date
            // formatting applied.
            Text("${invitee.email} · ${invitee.createdAt}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("+${invitee.rebateTotal} 积分", color = ToolboxPurple, fontWeight = FontWeight.SemiBold)
            Text("返利 ${invitee.rebateCount} 笔", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** One reward entry: register reward or recharge rebate, with its base and rate. */
@Composable
internal fun InviteLogCard(log: InviteLogItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Only the type "register" is labelled as a register reward. Every other type,
            // including unknown ones, reads as a recharge rebate.
            Text(
                "${log.inviteeName} · ${if (log.type == "register") "注册奖励" else "充值返利"}",
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "${log.basePoints} × ${log.rate}% · ${log.createdAt}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text("+${log.rewardPoints}", color = ToolboxPurple, fontWeight = FontWeight.Bold)
    }
}

// The InviteScreenSurfaceLambda variant of this screen draws through the same pieces.
@Composable
internal fun InviteScreenSurface(
    current: InviteInfo,
    clipboard: ClipboardManager,
    overlayController: PluginOverlayController,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    infoState: State<InviteInfo?>
) = InviteHeaderCard(current, clipboard, overlayController, context, permissionLauncher, scope, infoState)

/**
 * These aliases pass their arguments straight through, so a change to a card reaches callers of
 * either name.
 */
@Composable
internal fun SectionTitle(title: String, subtitle: String) = CardHeader(title, subtitle)

@Composable
internal fun InviteeRow(item: InviteeItem) = InviteeCard(item)

@Composable
internal fun InviteLogRow(item: InviteLogItem) = InviteLogCard(item)

@Composable
internal fun LoadMoreButton(text: String, onClick: () -> Unit) = LoadMoreRow(text, onClick)
