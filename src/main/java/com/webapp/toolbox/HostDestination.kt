/*
 * Screens the host can be asked to open: login or profile.
 */
package com.webapp.toolbox

internal enum class HostDestination {
    LOGIN,
    PROFILE
}
