/*
 * Renders an activity's composable content inside PluginOverlayHost, bound to that activity's
 * overlayController, as a callable composable object.
 */
package com.garvidex.plugin.framework.activity

import androidx.compose.runtime.Composable
import com.garvidex.plugin.framework.ui.PluginOverlayHost

internal class BasePluginActivitySetContentLambda(
    private val activity: BasePluginActivity,
    private val content: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        PluginOverlayHost(activity.overlayController, content)
    }
}
