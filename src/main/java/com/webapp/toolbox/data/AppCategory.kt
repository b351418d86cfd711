/*
 * Pairs a numeric category id with its name, and two instances compare equal by value.
 */
package com.webapp.toolbox.data

data class AppCategory(
    val id: Int,
    val name: String
)
