/*
 * Pauses the bound task through the manager, using its id.
 */
package com.webapp.toolbox

internal class PauseTaskAction(
    private val manager: DownloadManager,
    private val task: DownloadTask,
) : Function0<Unit> {
    override operator fun invoke() = manager.pause(task.id)
}
