/*
 * Resumes the bound task through the manager, using its id.
 */
package com.webapp.toolbox

internal class ResumeTaskAction(
    private val manager: DownloadManager,
    private val task: DownloadTask,
) : Function0<Unit> {
    override operator fun invoke() = manager.resume(task.id)
}
