package com.garvidex.plugin.framework.activity

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.garvidex.plugin.framework.ui.GarvidexMaterialTheme
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.quararex.box.api.UserManager

/** The activity plugins extend: their content is drawn in the shared theme with the overlay above it. */
open class BasePluginActivity : ComponentActivity() {
    val overlayController = PluginOverlayController()

    fun setPluginContent(content: @Composable () -> Unit) {
        setContent {
            // Reading the revision recomposes when the host's theme setting changes.
            UserManager.themeRevision.collectAsState().value
            GarvidexMaterialTheme(darkTheme = UserManager.isDarkTheme()) {
                BasePluginActivitySetContentLambda(this@BasePluginActivity, content)()
            }
        }
    }
}
