/*
 * Holds an ad reward result as a status string, with points, remaining points and message
 * defaulting to zero or empty.
 */
package com.webapp.toolbox.data

data class AdRewardStatus(
    val status: String,
    val points: Int = 0,
    val remainingPoints: Int = 0,
    val message: String = ""
)
