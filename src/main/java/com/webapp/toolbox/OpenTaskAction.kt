/*
 * Asks the manager to open the task's file and reports any failure through the shared message
 * state.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenTaskAction(
    private val manager: DownloadManager,
    private val context: Context,
    private val task: DownloadTask,
    private val messageState: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // If the failure has no message, a fixed fallback text is shown.
        manager.open(context, task).onFailure { setMessage(messageState, it.message ?: "无法打开文件") }
    }
}
