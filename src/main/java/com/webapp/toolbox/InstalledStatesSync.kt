/*
 * Checks each target plugin's install state on the device, then merges the results into the shared
 * installed-package set.
 */
package com.webapp.toolbox

import android.app.Application

import com.webapp.toolbox.data.PluginItem

import kotlinx.coroutines.sync.withLock

/**
 * 合并安装状态检测结果。
 */
internal suspend fun ensureInstalledStates(
    targets: List<PluginItem>,
    model: ToolboxViewModel
) {
    val local = targets.associate { plugin ->
        val installed = runCatching { PluginRuntime.isInstalled(model.getApplication<Application>(), plugin) }.getOrDefault(false)
        plugin.packageName to installed
    }
    // Only the read-modify-write is locked, so concurrent calls cannot overwrite each other's
    // merges.
    model.installedStateMutex.withLock {
        val merged = model._installedPackages.value.toMutableSet()
        local.forEach { (pkg, installed) ->
            if (installed) merged += pkg else merged -= pkg
        }
        model._installedPackages.value = merged
    }
}
