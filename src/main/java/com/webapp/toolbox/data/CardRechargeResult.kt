/*
 * Recharge outcome: points added, points left and a message, each defaulting to zero or empty.
 */
package com.webapp.toolbox.data

data class CardRechargeResult(
    val addedPoints: Int = 0,
    val remainingPoints: Int = 0,
    val message: String = "",
)
