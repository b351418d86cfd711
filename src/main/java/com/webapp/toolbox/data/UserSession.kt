/*
 * Groups a user's id, username, email, points count and token in one read-only value.
 */
package com.webapp.toolbox.data

data class UserSession(
    val id: Long,
    val username: String,
    val email: String,
    val points: Int,
    val token: String,
)
