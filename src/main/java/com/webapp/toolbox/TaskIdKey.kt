/*
 * Uses each task's id as its list item key; duplicate ids make the lazy list throw.
 */
package com.webapp.toolbox

internal object TaskIdKey : Function1<DownloadTask, Any> {
    override operator fun invoke(task: DownloadTask): Any = task.id
}
