/*
 * Fills a lazy list with the settings screen: a header, the settings items and a footer, then a
 * card with an update-check row and a change-password row. Each block becomes its own list item,
 * and the order of the item calls is the order on screen. The dark flag, the follow-system state
 * and the view model go only to the settings items. The change-password row gets the shared
 * showChangePwd state through its click action.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class SettingsLazyContent(
    private val dark: Boolean,
    private val followSystem: State<Boolean>,
    private val vm: ToolboxViewModel,
    private val showChangePwd: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { SettingsHeader() }
        lazyColumn.item { SettingsItemContent(dark, followSystem, vm) }
        lazyColumn.item { SettingsFooter() }
        lazyColumn.item {
            CardContainer(PaddingValues(vertical = 6.dp), 0.dp) {
                // The subtitle embeds AppVersion.name after a literal v, so a name of 1.2 shows as
                // v1.2.
                AccountRow(Icons.Default.SystemUpdate, "检测更新", "当前版本 v${AppVersion.name}", onClick = CheckAppUpdateAction(vm))
                AccountRow(Icons.Default.Lock, "修改密码", "验证原密码后设置新密码", onClick = ShowChangePasswordAction(showChangePwd))
            }
        }
    }
}
