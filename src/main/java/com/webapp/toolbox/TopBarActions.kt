package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * TopBarActions
 *
 * Top bar actions of the download manager: on the downloaded tab, shows a delete button
 * while at least one item is selected.
 *
 * 中文说明：下载管理页面顶栏操作；在“已下载”页有选中项时显示删除按钮。
 */
internal class TopBarActions(
    private val tab: MutableIntState,
    private val selected: MutableState<Set<String>>,
    private val showDelete: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Tab 1 is the downloaded tab. This button only raises showDelete while that tab is open
        // and the selection is non-empty, so it is hidden when nothing is selected.
        if (currentTab(tab) == 1 && currentSelected(selected).isNotEmpty()) {
            IconButton(onClick = { setShowDelete(showDelete, true) }) {
                Icon(Icons.Default.Delete, contentDescription = "删除选中")
            }
        }
    }
}
