package com.webapp.toolbox

/**
 * A download URL together with its verifyServerMetadata flag.
 */
internal data class ResolvedPluginDownload(
    val url: String,
    val verifyServerMetadata: Boolean
)
