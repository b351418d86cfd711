/*
 * Click handler that launches a coroutine in scope to jump the pager to its fixed index without
 * animation.
 */
package com.webapp.toolbox

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击处理：滚动到 pager 对应页。
 */
class ScrollToPageClick(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val index: Int
) : () -> Unit {
        override fun invoke() {
            scope.launch { pagerState.scrollToPage(index) }
        }
}
