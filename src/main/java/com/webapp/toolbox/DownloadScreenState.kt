/*
 * Wraps reads and writes of the download screen's Compose state in plain functions. The paired
 * getters, currentTab with selectedTab and currentSelected with selectedIds, return the same
 * value. TabRowContent builds a TabRow whose selected index and custom indicator both read the tab
 * state. The indicator also uses the measured tab text widths and the current density.
 */
package com.webapp.toolbox

import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity

/**
 * State accessors and the tab row of the split download-screen pieces.
 */
internal fun currentTab(tab: MutableIntState): Int = tab.intValue

internal fun selectedTab(tab: MutableIntState): Int = tab.intValue

/**
 * Writing intValue notifies every snapshot reader, such as TabRowContent, which then recomposes.
 */
internal fun setTab(tab: MutableIntState, value: Int) { tab.intValue = value }

internal fun readTabTextWidths(state: MutableState<IntArray>): IntArray = state.value

internal fun writeTabTextWidths(state: MutableState<IntArray>, value: IntArray) { state.value = value }

internal fun currentSelected(state: MutableState<Set<String>>): Set<String> = state.value

internal fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value

internal fun setSelected(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

internal fun setShowDelete(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }

@Composable
internal fun TabRowContent(tab: MutableIntState, selected: MutableState<Set<String>>, tabTextWidths: MutableState<IntArray>) {
    TabRow(
        selectedTabIndex = currentTab(tab),
        indicator = { TabIndicatorContent(LocalDensity.current, tab, tabTextWidths)(it) },
        tabs = { TabItemsContent(tab, selected, tabTextWidths)() }
    )
}
