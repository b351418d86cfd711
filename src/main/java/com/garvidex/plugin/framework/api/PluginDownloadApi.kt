package com.garvidex.plugin.framework.api

/** Lets a plugin hand a file download to the host's download manager. */
object PluginDownloadApi {
    interface Handler {
        /** Returns the id of the queued download task, or null when the host refuses it. */
        fun enqueue(url: String, fileName: String?, headers: Map<String, String>): String?
    }

    @Volatile
    private var handler: Handler? = null

    fun installHandler(handler: Handler) {
        this.handler = handler
    }

    /** Called by plugins; null when no host handler is installed or the host refuses the download. */
    fun enqueue(url: String, fileName: String? = null, headers: Map<String, String> = emptyMap()): String? =
        handler?.enqueue(url, fileName, headers)
}
