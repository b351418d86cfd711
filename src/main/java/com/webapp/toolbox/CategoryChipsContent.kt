/*
 * Renders one rounded chip per category and highlights the chip whose index equals the pager's
 * current page. A tap hands the shared scope, the pager and that chip's index to a
 * ScrollToPageClick. As a composable lambda, it emits the chips straight into the caller's layout.
 */
package com.webapp.toolbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.webapp.toolbox.data.AppCategory
import com.webapp.toolbox.ui.ToolboxPurple
import kotlinx.coroutines.CoroutineScope

internal class CategoryChipsContent(
    private val categories: State<List<AppCategory>>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The chip index doubles as the page number, so the list order must match the pager's
        // pages; on page 2 only the third chip is selected.
        categories.value.forEachIndexed { index, category ->
            val selected = pagerState.currentPage == index
            // Clip comes before background so the fill is rounded; the outer 4dp padding lies
            // outside the clickable area, and a null indication drops the ripple.
            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp, vertical = 4.dp)
                    .height(38.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(if (selected) ToolboxPurple else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = ScrollToPageClick(scope, pagerState, index)
                    )
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Text colour and weight follow the same selected flag as the fill.
                Text(
                    text = category.name,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
