/*
 * Names the steps of a plugin transfer, from preparation to opening.
 */
package com.webapp.toolbox

internal enum class PluginTransferStage {
    PREPARING,
    DOWNLOADING,
    VERIFYING,
    INSTALLING,
    OPENING
}
