/*
 * Describes an app update as a version name, content text, a mode string and an APK URL, all
 * required.
 */
package com.webapp.toolbox.data

data class AppUpdateInfo(
    val versionName: String,
    val content: String,
    val mode: String,
    val apkUrl: String
)
