/*
 * Asks the host to open a destination, carrying an id and an optional message.
 */
package com.webapp.toolbox

internal data class HostOpenRequest(
    val destination: HostDestination,
    val requestId: Long,
    val message: String? = null
)
