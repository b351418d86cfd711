/*
 * Installs a plugin's APK, records it in preferences and can start it, returning failures as a
 * Result rather than throwing them, except for cancellation. A per-plugin lock from PluginRuntime
 * is held for the whole call, so operations on one plugin run one at a time. If PluginRuntime
 * reports the plugin READY, the installed copy is only loaded and started, and only when a launch
 * is requested. Otherwise the code downloads, verifies, replaces, saves and optionally launches.
 * Along the way it updates stage, so progress reports and error reports name the current step.
 */
package com.webapp.toolbox

import android.content.Context
import com.garvidex.plugin.framework.PluginManager
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.PluginItem
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installAndLaunchPlugin(
    plugin: PluginItem,
    context: Context,
    launchAfterInstall: Boolean,
    onProgress: (PluginTransferProgress) -> Unit,
    config: AppConfig?
): Result<Unit> {
    val operationLock = PluginRuntime.operationLock(plugin)
    // The lock is taken before the try, so the final unlock runs only once the lock is actually
    // held.
    operationLock.lock()
    var stage = PluginTransferStage.PREPARING
    return try {
        PluginRuntime.initialize(context)
        if (plugin.packageName.isBlank()) throw IOException("插件包名为空")
        if (PluginRuntime.requirement(context, plugin).type == PluginRequirementType.READY) {
            if (launchAfterInstall) {
                val loaded = PluginManager.loadInstalled(context, plugin.packageName)
                withContext(Dispatchers.Main) { InstalledPluginStarter(loaded)() }
            }
        } else {
            stage = PluginTransferStage.PREPARING
            PluginRuntime.report(onProgress, PluginTransferProgress(PluginTransferStage.PREPARING))
            val download = PluginRuntime.resolveDownloadUrl(plugin, config)
            val cacheDir = File(context.cacheDir, "plugin-downloads").also {
                if (!it.exists() && !it.mkdirs()) throw IOException("无法创建插件下载目录")
            }
            // For slug "notes" and release 7, the file is "notes-r7.apk.part", and a leftover from
            // an earlier attempt is deleted first.
            val temp = File(cacheDir, "${plugin.slug}-r${plugin.releaseVersion}.apk.part")
            if (temp.exists() && !temp.delete()) throw IOException("无法清理上次下载的临时文件")
            // The partial download is removed whether installation succeeds or fails.
            try {
                stage = PluginTransferStage.DOWNLOADING
                PluginRuntime.download(download, plugin, temp, onProgress)
                stage = PluginTransferStage.VERIFYING
                // The expected total is plugin.fileSize only when server metadata is verified;
                // otherwise 0 is passed as the total.
                PluginRuntime.report(onProgress, PluginTransferProgress(PluginTransferStage.VERIFYING, temp.length(), if (download.verifyServerMetadata) plugin.fileSize else 0))
                PluginRuntime.verifyDownload(plugin, temp, download.verifyServerMetadata)
                stage = PluginTransferStage.INSTALLING
                PluginRuntime.report(onProgress, PluginTransferProgress(PluginTransferStage.INSTALLING))
                val installed = PluginManager.replace(context, temp.absolutePath, plugin.packageName)
                val saved = PluginRuntime.prefs(context).edit()
                    .putString(PluginRuntime.key(plugin, "package"), plugin.packageName)
                    .putString(PluginRuntime.key(plugin, "version"), plugin.version)
                    .putInt(PluginRuntime.key(plugin, "release"), plugin.releaseVersion)
                    .putString(PluginRuntime.key(plugin, "hash"), plugin.fileHash.ifBlank { PluginRuntime.sha256(temp) })
                    .commit()
                if (!saved) throw IOException("无法保存插件安装状态")
                if (launchAfterInstall) {
                    stage = PluginTransferStage.OPENING
                    PluginRuntime.report(onProgress, PluginTransferProgress(PluginTransferStage.OPENING))
                    withContext(Dispatchers.Main) { InstalledPluginStarter(installed)() }
                }
            } finally {
                if (temp.exists()) temp.delete()
            }
        }
        Result.success(Unit)
    } catch (error: CancellationException) {
        // Cancellation propagates instead of being reported as a failed install.
        throw error
    } catch (error: Throwable) {
        // The stage becomes a tag such as "verifying", and Locale.ROOT keeps it the same whatever
        // the device locale.
        PluginRuntime.reportError(context, plugin, error, stage.name.lowercase(Locale.ROOT))
        Result.failure(error)
    } finally {
        operationLock.unlock()
    }
}
