/*
 * Adds the task id to the shared selection or removes it, depending on the checked flag.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class TaskSelectionToggle(
    private val task: DownloadTask,
    private val selected: MutableState<Set<String>>,
) : Function1<Boolean, Unit> {
    override operator fun invoke(checked: Boolean) {
        // Because this is set arithmetic, checking twice or unchecking an absent id changes
        // nothing.
        setSelected(selected, if (checked) selectedIds(selected) + task.id else selectedIds(selected) - task.id)
    }
}
