/*
 * Handles a tap on one message by making it the selected message and then asking the view model to
 * mark it read.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import com.webapp.toolbox.data.MessageItem

class SystemMessageClickAction(
    private val message: MessageItem,
    private val vm: ToolboxViewModel,
    private val selectedMessage: MutableState<MessageItem?>,
) : () -> Unit {
    override fun invoke() {
        selectedMessage.value = message
        vm.markSystemMessageRead(message)
    }
}
