package com.webapp.toolbox

/**
 * File-private: a download URL together with its verifyServerMetadata flag.
 */
private data class ResolvedPluginDownload(
    val url: String,
    val verifyServerMetadata: Boolean
)
