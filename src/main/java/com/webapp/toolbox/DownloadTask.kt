/*
 * Immutable record of one download's source, target file, byte counts, status and headers, with
 * progress derived from the counts.
 */
package com.webapp.toolbox

data class DownloadTask(
    val id: String,
    val url: String,
    val fileName: String,
    val filePath: String,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val status: DownloadStatus = DownloadStatus.PAUSED,
    val error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val headers: Map<String, String> = emptyMap()
) {
    /**
     * Fraction from 0 to 1, e.g. 50 of 200 bytes gives 0.25; null when the total is zero or
     * negative.
     */
    val progress: Float?
        get() = if (totalBytes > 0) {
            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            null
        }
}
