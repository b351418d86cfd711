/*
 * Check-in flags and point counts; every default is false or zero, so an empty instance reads as
 * disabled and not checked in.
 */
package com.webapp.toolbox.data

data class CheckinStatus(
    val enabled: Boolean = false,
    val checkedIn: Boolean = false,
    val points: Int = 0,
    val remainingPoints: Int = 0,
    val awardedPoints: Int = 0,
    val justCheckedIn: Boolean = false,
)
