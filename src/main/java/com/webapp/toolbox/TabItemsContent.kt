/*
 * Renders the two tabs, and each one writes its text's laid-out pixel width into its own slot of
 * the shared width array that TabIndicatorContent reads. Clicking a tab sets the shared tab index
 * to 0 or 1. Choosing index 0 also replaces the selection with an empty set, while index 1 leaves
 * the selection as it is.
 */
package com.webapp.toolbox

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * TabItemsContent
 *
 * The two download manager tabs; each records its measured text width for the indicator.
 * Switching back to the first tab clears the selection.
 *
 * 中文说明：下载管理的两个页签，并记录各自文字宽度供指示器使用。
 */
internal class TabItemsContent(
    private val tab: MutableIntState,
    private val selected: MutableState<Set<String>>,
    private val tabTextWidths: MutableState<IntArray>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each layout copies the array and changes only slot 0 before writing it back, so slot 1
        // keeps its value. The array must hold at least two entries.
        Tab(
            selected = currentTab(tab) == 0,
            onClick = {
                setTab(tab, 0)
                setSelected(selected, emptySet())
            },
            text = {
                Text(
                    text = "正在下载",
                    onTextLayout = { textLayout ->
                        writeTabTextWidths(tabTextWidths, readTabTextWidths(tabTextWidths).copyOf().also { widths ->
                            widths[0] = textLayout.size.width
                        })
                    }
                )
            }
        )
        // Writes slot 1 the same way and keeps slot 0 as it was last recorded.
        Tab(
            selected = currentTab(tab) == 1,
            onClick = { setTab(tab, 1) },
            text = {
                Text(
                    text = "已下载",
                    onTextLayout = { textLayout ->
                        writeTabTextWidths(tabTextWidths, readTabTextWidths(tabTextWidths).copyOf().also { widths ->
                            widths[1] = textLayout.size.width
                        })
                    }
                )
            }
        )
    }
}
