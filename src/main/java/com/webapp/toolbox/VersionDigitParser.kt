/*
 * Converts a regex match of a version segment to a Long.
 */
package com.webapp.toolbox

/**
 * 版本字符串数字段解析器。
 */
internal object VersionDigitParser : Function1<MatchResult, Long> {
    /**
     * Throws on non-numeric or overflowing text.
     */
    override fun invoke(match: MatchResult): Long = match.value.toLong()
}
