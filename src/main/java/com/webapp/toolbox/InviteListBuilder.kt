/*
 * Fills a lazy list with an invite header card and then two paged sections, invitees and rebate
 * logs, built from whatever the Compose states hold when invoke runs. Each section follows the
 * same order: a header, an empty hint, one card and divider per item, a loading row, and a
 * load-more row. The view model is used only by the load-more clicks. Because every item key
 * carries a section prefix, the two sections can share ids without clashing.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.webapp.toolbox.data.InviteInfo
import com.webapp.toolbox.data.InviteLogItem
import com.webapp.toolbox.data.InviteeItem
import kotlinx.coroutines.CoroutineScope

/**
 * Fixed values feed only the header card. The State holders are read while the list is being
 * built, so the rows match the state at that moment.
 */
class InviteListBuilder(
    private val current: InviteInfo,
    private val clipboard: ClipboardManager,
    private val overlayController: PluginOverlayController,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val infoState: State<InviteInfo?>,
    private val inviteesState: State<List<InviteeItem>>,
    private val inviteesLoadingState: State<Boolean>,
    private val inviteesHasMoreState: State<Boolean>,
    private val vm: ToolboxViewModel,
    private val inviteLogsState: State<List<InviteLogItem>>,
    private val inviteLogsLoadingState: State<Boolean>,
    private val inviteLogsHasMoreState: State<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            InviteHeaderCard(
                info = current,
                clipboard = clipboard,
                overlayController = overlayController,
                context = context,
                permissionLauncher = permissionLauncher,
                scope = scope,
                infoState = infoState
            )
        }
        // The list is read once, so the empty check and the rows below use the same list.
        val invitees = inviteesState.value
        lazyColumn.item {
            CardHeader(
                title = "被邀人",
                subtitle = "共 ${inviteesState.value.size} 条"
            )
        }
        // The hint appears only when nothing is loading. With an empty list and loading true, only
        // the loading row shows.
        if (invitees.isEmpty() && !inviteesLoadingState.value) {
            lazyColumn.item { EmptyCardHint(text = "暂无被邀人记录") }
        }
        // Keys must be unique across the whole list, both sections included, so each section
        // prefixes its ids.
        lazyColumn.items(items = invitees, key = { "invitee-${it.id}" }) { invitee ->
            InviteeCard(invitee)
            // A divider follows every card, the last one included.
            HorizontalDivider()
        }
        // The loading row comes after the existing items, so a page being fetched shows under the
        // rows already listed.
        if (inviteesLoadingState.value) {
            lazyColumn.item {
                CardContainer {
                    LoadingRow("加载中...")
                }
            }
        }
        // With no items, no load-more row appears even when hasMore is true. An empty list relies
        // on the hint or the loading row instead.
        if (invitees.isNotEmpty() && inviteesHasMoreState.value) {
            lazyColumn.item {
                LoadMoreRow(
                    label = "加载更多被邀人",
                    onClick = { vm.loadInvitees(reset = false) }
                )
            }
        }
        lazyColumn.item {
            CardHeader(title = "返利记录")
        }
        val logs = inviteLogsState.value
        // The same rule as for invitees: the hint is hidden while logs are loading.
        if (logs.isEmpty() && !inviteLogsLoadingState.value) {
            lazyColumn.item { EmptyCardHint(text = "暂无邀请返利记录") }
        }
        lazyColumn.items(items = logs, key = { "log-${it.id}" }) { log ->
            InviteLogCard(log)
            HorizontalDivider()
        }
        if (inviteLogsLoadingState.value) {
            lazyColumn.item {
                CardContainer {
                    LoadingRow("加载中...")
                }
            }
        }
        // The logs state is read again here instead of using logs, with the same non-empty and
        // hasMore rule as the invitee section.
        if (inviteLogsState.value.isNotEmpty() && inviteLogsHasMoreState.value) {
            lazyColumn.item {
                LoadMoreRow(
                    label = "加载更多返利记录",
                    onClick = { vm.loadInviteLogs(reset = false) }
                )
            }
        }
    }
}
