/*
 * Exposes the pager's current page as a function that reads it fresh on every call.
 */
package com.webapp.toolbox

import androidx.compose.foundation.pager.PagerState

/**
 * currentPage 访问器：只读 PagerState.currentPage。
 */
class CurrentPageGetter(
    private val pagerState: PagerState
) : () -> Int {
        override fun invoke(): Int = pagerState.currentPage
}
