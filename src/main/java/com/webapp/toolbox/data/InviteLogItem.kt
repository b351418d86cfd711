/*
 * One invite log entry; unlike the other classes here, every field is required.
 */
package com.webapp.toolbox.data

data class InviteLogItem(
    val id: Long,
    val type: String,
    val inviteeName: String,
    val basePoints: Int,
    val rate: Int,
    val rewardPoints: Int,
    val createdAt: String,
)
