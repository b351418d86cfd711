/*
 * Clears the shared message by setting its state to null when invoked.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class ClearMessageAction(
    private val messageState: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() = setMessage(messageState, null)
}
