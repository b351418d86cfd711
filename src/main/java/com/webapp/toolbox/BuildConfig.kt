package com.webapp.toolbox

/** Stands in for the class the Android build generates (this Maven build has none). */
object BuildConfig {
    val VERSION_NAME: String = AppVersion.name
}
