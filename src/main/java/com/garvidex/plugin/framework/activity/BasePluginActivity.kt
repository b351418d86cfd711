package com.garvidex.plugin.framework.activity

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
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
                // The theme's background lies behind the plugin's content, as in the host.
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    BasePluginActivitySetContentLambda(this@BasePluginActivity, content)()
                }
            }
        }
    }
}
