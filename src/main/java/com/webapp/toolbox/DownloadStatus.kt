/*
 * Names the five states a download task can have.
 */
package com.webapp.toolbox

enum class DownloadStatus {
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELED,
}
