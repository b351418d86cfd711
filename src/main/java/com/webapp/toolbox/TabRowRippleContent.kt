/*
 * Draws the tab row content with ripple feedback turned off. The current tab, the selection and
 * the measured tab text widths are passed on unchanged.
 */
package com.webapp.toolbox

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TabRowRippleContent(
    private val tab: MutableIntState,
    private val selected: MutableState<Set<String>>,
    private val tabTextWidths: MutableState<IntArray>,
) : (@Composable () -> Unit) {
    // Tabs are drawn without the ripple effect.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override operator fun invoke() = CompositionLocalProvider(LocalRippleConfiguration provides null) {
        // Only this subtree sees the null ripple configuration, so content outside it keeps its
        // normal ripple.
        TabRowContent(tab, selected, tabTextWidths)
    }
}
