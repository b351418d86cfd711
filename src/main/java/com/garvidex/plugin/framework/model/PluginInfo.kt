package com.garvidex.plugin.framework.model

/** What the plugin registry knows of one installed plugin, read from its APK's manifest. */
data class PluginInfo(
    val packageName: String,
    val versionCode: Int,
    val entryActivity: String?
)
