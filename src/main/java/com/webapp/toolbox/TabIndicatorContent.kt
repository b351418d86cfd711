/*
 * Draws the selected tab's underline, centered under that tab and animated in position and width
 * over 220 ms. The index from the shared tab state picks both the TabPosition and the text width
 * that TabItemsContent records from layout. Until a positive width is recorded for that tab, the
 * line spans the whole tab.
 */
package com.webapp.toolbox

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density

/**
 * TabIndicatorContent
 *
 * Tab row indicator of the download manager. It is centered under the current tab and sized to
 * the measured tab text width, falling back to the full tab width until the text is measured.
 *
 * 中文说明：下载管理页签指示器，宽度跟随当前页签文字宽度并带动画。
 */
internal class TabIndicatorContent(
    private val density: Density,
    private val tab: MutableIntState,
    private val tabTextWidths: MutableState<IntArray>
) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(positions: List<TabPosition>) {
        // Draws nothing when the index is outside positions, for example when the list is empty.
        val current = positions.getOrNull(currentTab(tab)) ?: return
        val textWidth = readTabTextWidths(tabTextWidths).getOrNull(currentTab(tab)) ?: 0
        // A missing or zero width falls back to the full tab width. Layout widths are pixels, so
        // they are converted with density; for example, 120 px at density 3 gives 40 dp.
        val indicatorWidth = if (textWidth > 0) with(density) { textWidth.toDp() } else current.width
        // Centers the line under the tab: with the tab's left edge at 100 dp, a tab width of 120
        // dp and an indicator of 40 dp, left becomes 100 + 40 = 140 dp.
        val animatedLeft by animateDpAsState(
            targetValue = current.left + ((current.width - indicatorWidth) / 2f),
            animationSpec = tween(durationMillis = 220),
            label = "downloadTabIndicatorLeft"
        )
        val animatedWidth by animateDpAsState(
            targetValue = indicatorWidth,
            animationSpec = tween(durationMillis = 220),
            label = "downloadTabIndicatorWidth"
        )
        // wrapContentSize at BottomStart keeps the line at the bottom-left, so the offset and
        // width alone decide where it sits.
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentSize(Alignment.BottomStart)
                .offset(x = animatedLeft)
                .width(animatedWidth)
        )
    }
}
