/*
 * Asks vm to load the category at the given page and at its two neighbours, reading the current
 * categories list on each call.
 */
package com.webapp.toolbox

import androidx.compose.runtime.State
import com.webapp.toolbox.data.AppCategory

/**
 * 预加载相邻分类数据：page 切换时提前 loadCategory。
 *
 * categories 通过 `.value` 读取。
 */
class PrefetchAdjacentCategories(
    private val vm: ToolboxViewModel,
    private val categories: State<List<AppCategory>>
) : suspend (Int) -> Unit {
        override suspend fun invoke(page: Int) {
            // getOrNull skips out-of-range indices, so page 0 loads only pages 0 and 1.
            categories.value.getOrNull(page)?.let { vm.loadCategory(it.id) }
            categories.value.getOrNull(page - 1)?.let { vm.loadCategory(it.id) }
            categories.value.getOrNull(page + 1)?.let { vm.loadCategory(it.id) }
        }
}
