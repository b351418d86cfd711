/*
 * Puts pinned plugins first: Boolean orders false before true, so the arguments are swapped.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * 置顶优先的基础比较器。
 */
internal class PinnedComparator : Comparator<PluginItem> {
    override fun compare(o1: PluginItem, o2: PluginItem): Int {
        return o2.isTop.compareTo(o1.isTop)
    }
}
