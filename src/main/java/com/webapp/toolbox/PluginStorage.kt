/*
 * Chooses the directory that holds plugin files: a plugins folder inside an app-named directory on
 * shared external storage when the app may write there, otherwise hot-plugins in internal files.
 * Choosing public storage first copies over entries from the internal folder. Each call repeats
 * the permission check and write probe.
 */
package com.webapp.toolbox

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyRecursively

internal object PluginStorage {
    private const val PUBLIC_DIR = "plugins"

    private const val INTERNAL_DIR = "hot-plugins"

    fun root(context: Context): File {
        val appContext = context.applicationContext ?: context

        val internal = File(appContext.filesDir, INTERNAL_DIR)

        val public = File(Environment.getExternalStorageDirectory(), appContext.getString(R.string.app_name))
            .resolve(PUBLIC_DIR)

        return if (canUsePublicStorage(appContext, public)) {
            migrate(internal, public)
            public
        } else {
            if (!internal.exists()) internal.mkdirs()
            internal
        }
    }

    private fun canUsePublicStorage(context: Context, root: File): Boolean {
        // From Android 11 all-files access is required; earlier versions ask StorageAccess.
        // Permission alone is not enough: the directory must exist and a probe file must be
        // writable.
        val permitted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        } else {
            StorageAccess.hasWriteAccess(context)
        }
        if (!permitted) return false
        return runCatching {
            // runCatching is inline, so this return exits canUsePublicStorage directly.
            if (!root.exists() && !root.mkdirs()) return false
            val probe = File(root, ".plugin_storage_probe")
            FileOutputStream(probe).use { it.write(1) }
            probe.delete()
            true
        }.getOrDefault(false)
    }

    private fun migrate(source: File, target: File) {
        if (!source.isDirectory) return
        // Entries already in the target are never overwritten, and internal copies are left in
        // place.
        source.listFiles()?.forEach { child ->
            val destination = File(target, child.name)
            // A copy that fails partway is removed, so the next start copies it again.
            if (!destination.exists()) runCatching { child.copyRecursively(destination) }
                .onFailure { destination.deleteRecursively() }
        }
    }
}
