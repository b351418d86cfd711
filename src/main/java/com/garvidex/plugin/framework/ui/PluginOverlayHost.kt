/*
 * Draws plugin content and stacks up to three overlays above it, in this order: a loading box, a
 * progress card and a toast. Each overlay is shown while the controller's matching state value is
 * non-null. Because they are drawn after the content inside one Box, later overlays sit above
 * earlier ones, so a toast appears over an open progress card. The loading box and the progress
 * card go through OverlayScrim, which keeps touches from the content, while the toast leaves the
 * content usable.
 */
package com.garvidex.plugin.framework.ui

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

enum class PluginToastKind { INFO, SUCCESS, ERROR }

/**
 * The id tells two toasts with the same message apart, and the dismiss timer below relies on it.
 */
data class PluginToastState(val message: String, val kind: PluginToastKind, val id: Long)

/**
 * A null progress draws an indeterminate bar. downloadedBytes and totalBytes only feed the size
 * line, which stays hidden while both are 0 or less.
 */
data class PluginProgressState(
    val title: String,
    val message: String,
    val progress: Float?,
    val downloadedBytes: Long,
    val totalBytes: Long
)

/** Draws the content, then the controller's toast, loading box and progress card above it. */
@Composable
fun PluginOverlayHost(controller: PluginOverlayController, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        content()
        controller.loadingState.value?.let { message ->
            OverlayScrim {
                Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
                    Text(message, Modifier.padding(start = 16.dp))
                }
            }
        }
        controller.progressState.value?.let { state ->
            val context = LocalContext.current
            OverlayScrim {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(state.title, style = MaterialTheme.typography.titleMedium)
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    if (state.progress != null) {
                        // Material's determinate indicator reads progress as a fraction in 0..1,
                        // supplied here through a lambda over the captured state.
                        LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Example: 1,500,000 downloaded with a total of 0 shows only the downloaded
                    // size. With a total of 3,000,000 it shows "downloaded / total", both in the
                    // platform Formatter's short units.
                    if (state.downloadedBytes > 0 || state.totalBytes > 0) {
                        val downloaded = Formatter.formatShortFileSize(context, state.downloadedBytes)
                        Text(
                            if (state.totalBytes > 0) {
                                "$downloaded / ${Formatter.formatShortFileSize(context, state.totalBytes)}"
                            } else {
                                downloaded
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        controller.toastState.value?.let { toast ->
            // Each toast (told apart by its id) is dismissed after two seconds unless replaced.
            LaunchedEffect(toast.id) {
                delay(2_000)
                // Clears the toast only if the same one is still shown, so a toast set after this
                // one is not cut short by the older timer.
                if (controller.toastState.value?.id == toast.id) controller.toastState.value = null
            }
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 120.dp),
                shape = RoundedCornerShape(12.dp),
                color = when (toast.kind) {
                    // All three kinds share the same partly transparent alpha byte and differ only
                    // in hue, with white text on each.
                    PluginToastKind.INFO -> Color(0xE6323232)
                    PluginToastKind.SUCCESS -> Color(0xE61E9E5A)
                    PluginToastKind.ERROR -> Color(0xE6D92D4A)
                },
                contentColor = Color.White
            ) {
                Text(toast.message, Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }
    }
}

// A dimmed layer that takes the touches, with a centred card.
@Composable
private fun OverlayScrim(card: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).pointerInput(Unit) {},
        contentAlignment = Alignment.Center
    ) {
        Surface(Modifier.padding(32.dp), shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) { card() }
    }
}
