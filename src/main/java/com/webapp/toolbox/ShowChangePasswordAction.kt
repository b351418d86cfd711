/*
 * Returns a callback, remembered per state holder, that sets the showChangePwd flag to true.
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ShowChangePasswordAction(showChangePwd: MutableState<Boolean>): () -> Unit {
    return remember(showChangePwd) {
        { showChangePwd.value = true }
    }
}
