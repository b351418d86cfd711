package com.webapp.toolbox.data

// ---- Invitees ----
data class InviteeItem(
    val id: Long,
    val username: String,
    val email: String,
    val createdAt: String,
    val rebateCount: Int,
    val rebateTotal: Int
)
