/*
 * Sets the shared delete flag to false, without deleting anything or touching the selection.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class DismissDeleteAction(
    private val showDelete: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() = setShowDelete(showDelete, false)
}
