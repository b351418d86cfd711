/*
 * Picks the first case that matches, in this order: INSTALL when the package name is blank or no
 * files exist; REPAIR on a package mismatch or a local version of 0 or less; UPDATE when the
 * catalogue version is higher; REPAIR on a case-insensitive hash mismatch, checked only when both
 * hashes are present; otherwise READY. Example: catalogue version 5 against local 3 gives UPDATE
 * with 3.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

internal fun determinePluginRequirement(
    plugin: PluginItem,
    hasInstalledFiles: Boolean,
    localPackage: String?,
    localReleaseVersion: Int,
    localHash: String,
): PluginRequirement = when {
    plugin.packageName.isBlank() || !hasInstalledFiles -> PluginRequirement(PluginRequirementType.INSTALL)
    (!localPackage.isNullOrBlank() && localPackage != plugin.packageName) || localReleaseVersion <= 0 ->
        PluginRequirement(PluginRequirementType.REPAIR, localReleaseVersion)
    plugin.releaseVersion > localReleaseVersion -> PluginRequirement(PluginRequirementType.UPDATE, localReleaseVersion)
    plugin.fileHash.isNotBlank() && localHash.isNotBlank() && !plugin.fileHash.equals(localHash, ignoreCase = true) ->
        PluginRequirement(PluginRequirementType.REPAIR, localReleaseVersion)
    else -> PluginRequirement(PluginRequirementType.READY, localReleaseVersion)
}
