package com.webapp.toolbox

/**
 * requestId makes otherwise identical requests unequal, since data-class equality compares every
 * field.
 */
private data class HostOpenRequest(
    val destination: HostDestination,
    val requestId: Long,
    val message: String? = null
)
