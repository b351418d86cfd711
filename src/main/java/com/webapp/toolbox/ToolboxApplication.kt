/*
 * Sets up process-wide services at app start. The plugin framework gets its storage root in
 * attachBaseContext, before onCreate runs. onCreate then starts ads, users, the plugin download
 * bridge and error reporting, and marks the plugin runtime initialized last.
 */
package com.webapp.toolbox

import android.app.Application
import android.content.Context
import com.garvidex.plugin.framework.PluginManager
import com.garvidex.plugin.framework.api.PluginDownloadApi
import com.quararex.box.api.UserManager

class ToolboxApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        PluginManager.init(base, PluginStorage.root(base))
    }

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("toolbox_session", MODE_PRIVATE)
        val cachedAppId = prefs.getString("ad_app_id", "").orEmpty()
        AdDiagnostics.info(
            this,
            "application onCreate: starting ad SDK bootstrap, cachedAppId=${cachedAppId.ifBlank { "<blank>" }}"
        )
        // Ads start here only when an app id is stored in preferences; a blank value skips it.
        if (cachedAppId.isNotBlank()) {
            AdManager.initialize(this, cachedAppId)
        }
        UserManager.initialize(this)
        // Plugin download requests are queued in the host's download manager.
        PluginDownloadApi.installHandler(object : PluginDownloadApi.Handler {
            override fun enqueue(
                url: String,
                fileName: String?,
                headers: Map<String, String>
            ): String? = DownloadManager.get(this@ToolboxApplication)
                .add(url, fileName, headers)?.id
        })
        ErrorReporter.install(this)
        PluginRuntime.markInitialized()
    }
}
