/*
 * Forwards the state's items to the model; a null state sends an empty list.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.CategoryPluginState

internal suspend fun ensureInstalledStates(model: ToolboxViewModel, state: CategoryPluginState?) {
    model.ensureInstalledStates(state?.items ?: emptyList())
}
