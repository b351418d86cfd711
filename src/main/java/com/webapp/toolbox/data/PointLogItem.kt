/*
 * Holds one log entry with its id, amount, reason and createdAt, which is kept as an unparsed
 * String.
 */
package com.webapp.toolbox.data

data class PointLogItem(val id: Long, val amount: Int, val reason: String, val createdAt: String)
