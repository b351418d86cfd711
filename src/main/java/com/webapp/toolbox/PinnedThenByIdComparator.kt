/*
 * Falls back to a descending id order when the wrapped comparator ties.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * 先按前一比较器排序，相等时按 id 递减的比较器。
 */
internal class PinnedThenByIdComparator(
    private val previous: Comparator<PluginItem>
) : Comparator<PluginItem> {
    override fun compare(o1: PluginItem, o2: PluginItem): Int {
        val primary = previous.compare(o1, o2)
        if (primary != 0) return primary
        // Arguments are swapped, so ids 5 and 9 sort as 9, then 5.
        return compareValues(o2.id, o1.id)
    }
}
