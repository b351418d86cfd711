/*
 * Invite settings and running totals; the defaults give a disabled invite with empty code and URL,
 * zero counts, and rebatePercent of 10.
 */
package com.webapp.toolbox.data

data class InviteInfo(
    val enabled: Boolean = false,
    val inviteCode: String = "",
    val inviteUrl: String = "",
    val registerReward: Int = 0,
    val rebatePercent: Int = 10,
    val inviteeCount: Int = 0,
    val registerRewardTotal: Int = 0,
    val rebateTotal: Int = 0,
)
