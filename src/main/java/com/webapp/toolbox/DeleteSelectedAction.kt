/*
 * Deletes the selected tasks through the manager, then empties the selection and sets the delete
 * flag to false.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class DeleteSelectedAction(
    private val manager: DownloadManager,
    private val selected: MutableState<Set<String>>,
    private val showDelete: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        manager.delete(selectedIds(selected))
        // Clearing afterwards leaves no ids of removed tasks in the selection.
        setSelected(selected, emptySet())
        setShowDelete(showDelete, false)
    }
}
