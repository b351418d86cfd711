package com.webapp.toolbox

import com.webapp.toolbox.data.PointLogItem

/**
 * Ids must be unique in the list, because duplicate keys make a lazy list throw.
 */
internal object PointLogIdSelector : (PointLogItem) -> Any {
    /**
     * 以积分记录的 id 作为列表条目的 key。
     *
     * @param log 积分记录条目。
     */
    override fun invoke(log: PointLogItem): Any = log.id
}
