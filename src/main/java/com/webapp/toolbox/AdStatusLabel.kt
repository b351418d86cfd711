/*
 * Shows a text label picked from the current AdStatus state.
 */
package com.webapp.toolbox

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AdStatusLabel(private val adStatus: State<AdStatus>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only LOADING shows the first text; every other status shows the second.
        Text(if (adStatus.value == AdStatus.LOADING) "正在拉取广告" else "正在确认奖励")
    }
}
