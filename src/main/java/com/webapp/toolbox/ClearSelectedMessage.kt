/*
 * Function object that clears the shared selected-message state by setting it to null.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import com.webapp.toolbox.data.MessageItem

internal class ClearSelectedMessage(
    private val selectedMessage: MutableState<MessageItem?>,
) : () -> Unit {
    override fun invoke() {
        selectedMessage.value = null
    }
}
