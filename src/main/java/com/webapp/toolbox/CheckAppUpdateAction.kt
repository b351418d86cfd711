/*
 * Returns a callback, reused across recompositions for the same view model, that calls
 * checkAppUpdate(false).
 */
package com.webapp.toolbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun CheckAppUpdateAction(vm: ToolboxViewModel): () -> Unit {
    return remember(vm) {
        { vm.checkAppUpdate(false) }
    }
}
