/*
 * Holds observable Compose state for a toast, a loading message and a progress panel. Every show,
 * hide and clear call goes through updateState, so callers may be on any thread. Showing loading
 * clears progress and showing progress clears loading, so at most one of the two is set.
 */
package com.garvidex.plugin.framework.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf

class PluginOverlayController {
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val toastState = mutableStateOf<PluginToastState?>(null)
    internal val loadingState = mutableStateOf<String?>(null)
    internal val progressState = mutableStateOf<PluginProgressState?>(null)

    fun showToast(message: String, kind: PluginToastKind = PluginToastKind.INFO) {
        // Blank messages are dropped without any change, and other messages are stored trimmed.
        if (message.isBlank()) return
        updateState {
            // The nanoTime stamp makes two toasts with identical text and kind still differ.
            toastState.value = PluginToastState(message.trim(), kind, System.nanoTime())
        }
    }

    fun showLoading(message: String = "加载中…") {
        updateState {
            progressState.value = null
            loadingState.value = message.ifBlank { "加载中…" }
        }
    }

    fun showProgress(
        title: String,
        message: String,
        progress: Float? = null,
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L
    ) {
        updateState {
            loadingState.value = null
            // Progress is clamped to 0..1, so 1.4f becomes 1f, while null passes through
            // unchanged; negative byte counts become 0.
            progressState.value = PluginProgressState(
                title = title,
                message = message,
                progress = progress?.coerceIn(0f, 1f),
                downloadedBytes = downloadedBytes.coerceAtLeast(0L),
                totalBytes = totalBytes.coerceAtLeast(0L)
            )
        }
    }

    fun hideLoading() {
        updateState { loadingState.value = null }
    }

    fun hideProgress() {
        updateState { progressState.value = null }
    }

    fun clear() {
        updateState {
            toastState.value = null
            loadingState.value = null
            progressState.value = null
        }
    }

    // Compose state is only changed on the main thread.
    private fun updateState(update: () -> Unit) {
        // Off the main thread the change is posted, so it takes effect only after this call has
        // returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update()
        } else {
            mainHandler.post { update() }
        }
    }
}
