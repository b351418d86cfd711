/*
 * A requirement type plus a local release version defaulting to 0.
 */
package com.webapp.toolbox

data class PluginRequirement(
    val type: PluginRequirementType,
    val localReleaseVersion: Int = 0,
)
