/*
 * Pairs a plugin item with the requirement found for it.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

internal data class PendingPluginInstall(
    val plugin: PluginItem,
    val requirement: PluginRequirement,
)
