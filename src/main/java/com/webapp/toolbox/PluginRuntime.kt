package com.webapp.toolbox

import android.content.Context
import com.garvidex.plugin.framework.PluginManager
import com.webapp.toolbox.data.PluginItem
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object PluginRuntime {
    private val locks = ConcurrentHashMap<String, Mutex>()

    private val Byte.hexByte: CharSequence
        get() = "%02x".format(Locale.US, this)

    fun operationLock(plugin: PluginItem): Mutex = locks.getOrPut(plugin.packageName) { Mutex() }

    suspend fun launchInstalled(plugin: PluginItem, context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        operationLock(plugin).withLock {
            runCatching {
                initialize(context)
                val requirement = requirement(context, plugin)
                if (requirement.type != PluginRequirementType.READY) throw IOException("插件需要安装或更新")
                val loaded = PluginManager.loadInstalled(context, plugin.packageName)
                withContext(Dispatchers.Main) { PluginManager.startPlugin(loaded) }
            }.onFailure {
                if (it is CancellationException) throw it
                reportError(context, plugin, it, "launchInstalled")
            }
        }
    }

    suspend fun uninstall(plugin: PluginItem, context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        operationLock(plugin).withLock {
            runCatching {
                initialize(context)
                if (plugin.packageName.isBlank()) throw IOException("插件包名为空")
                if (!PluginManager.uninstall(plugin.packageName)) throw IOException("无法删除本地插件文件")
                val cleaned = prefs(context).edit()
                    .remove(key(plugin, "package"))
                    .remove(key(plugin, "version"))
                    .remove(key(plugin, "release"))
                    .remove(key(plugin, "hash"))
                    .commit()
                if (!cleaned) throw IOException("无法清理插件安装状态")
            }.onFailure {
                if (it is CancellationException) throw it
                reportError(context, plugin, it, "uninstall")
            }
        }
    }

    private suspend fun report(callback: (PluginTransferProgress) -> Unit, progress: PluginTransferProgress) =
        withContext(Dispatchers.Main) { callback(progress) }
}
