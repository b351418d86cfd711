/*
 * Pairs a plugin transfer stage with byte counts and derives a clamped progress fraction.
 */
package com.webapp.toolbox

internal data class PluginTransferProgress(
        val stage: PluginTransferStage,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = 0L
) {
    /**
     * Null unless totalBytes is positive; 50 of 200 gives 0.25, and overshoot clamps to 1.
     */
    val fraction: Float?
        get() =
                if (totalBytes > 0L) {
                    (downloadedBytes.toDouble() / totalBytes.toDouble())
                            .toFloat()
                            .coerceIn(0f, 1f)
                } else {
                    null
                }
}
