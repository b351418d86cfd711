/*
 * Supplies a content type of null for every point log list item.
 */
package com.webapp.toolbox

private object PointLogsItemKeyDefault : (Any) -> Any? {
    /**
     * 列表条目的默认内容类型，始终为 null。
     *
     */
    override fun invoke(item: Any): Any? = null
}
