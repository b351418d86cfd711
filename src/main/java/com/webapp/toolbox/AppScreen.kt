/*
 * Identifiers for the app's screens, one constant for each.
 */
package com.webapp.toolbox

enum class AppScreen { HOME, DISCOVER, ME, SEARCH, LOGIN, REGISTER, MESSAGES, SYSTEM_MESSAGES, POINT_LOGS, SETTINGS, DOWNLOADS, CARD_RECHARGE, INVITE }
