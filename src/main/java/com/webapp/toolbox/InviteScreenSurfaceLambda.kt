/*
 * Renders the invite screen's main card as a lazy-list item: a full-width Surface with 18dp
 * rounded corners and the theme's surface color, wrapping InviteScreenSurface. Every constructor
 * value is captured once and forwarded unchanged, so showing a different InviteInfo needs a new
 * instance. infoState is passed as a State rather than as a plain value, so later changes to it
 * stay readable downstream.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.webapp.toolbox.data.InviteInfo
import kotlinx.coroutines.CoroutineScope

/**
 * current is a fixed InviteInfo value held by this instance, while infoState is a State whose
 * value can change later.
 */
internal class InviteScreenSurfaceLambda(
    private val current: InviteInfo,
    private val clipboard: ClipboardManager,
    private val overlayController: PluginOverlayController,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val infoState: State<InviteInfo?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The shape and color are built inside the composable body because MaterialTheme.colorScheme
     * can only be read during composition.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        val shape = RoundedCornerShape(18.dp)
        val surfaceColor = MaterialTheme.colorScheme.surface
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = surfaceColor,
            content = {
                InviteScreenSurface(
                    current = current,
                    clipboard = clipboard,
                    overlayController = overlayController,
                    context = context,
                    permissionLauncher = permissionLauncher,
                    scope = scope,
                    infoState = infoState,
                )
            }
        )
    }

    // A composable item lambda compiles to (scope, composer, changed), so it can be called directly
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        (content as (LazyItemScope, Composer, Int) -> Unit)(scope, composer, changed)
    }
}
