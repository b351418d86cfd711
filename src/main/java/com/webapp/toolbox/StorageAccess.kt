/*
 * Checks and requests write access to shared external storage, using the all-files-access setting
 * on Android 11 and later and the legacy runtime permission on older versions. hasWriteAccess
 * returns true only when the grant is present and a test write succeeds. request opens the
 * matching prompt; on older versions the answer arrives in the activity's permission callback,
 * tagged with REQUEST_CODE.
 */
package com.webapp.toolbox

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream

/**
 * Shared storage write access.
 *
 * - Android 11+ : [Environment.isExternalStorageManager] — full "All files" access.
 * - Older versions : the legacy WRITE_EXTERNAL_STORAGE runtime grant.
 *
 * A granted permission is confirmed by writing and deleting a probe file in the app's folder on
 * external storage.
 */
object StorageAccess {

    /**
     * Passed to requestPermissions on older versions so the activity can match the result in its
     * callback.
     */
    const val REQUEST_CODE = 4101

    fun hasWriteAccess(context: Context): Boolean {
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any exception from this check counts as not granted.
            runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            return false
        }
        return runCatching {
            val probeDir = File(
                Environment.getExternalStorageDirectory(),
                context.getString(R.string.app_name)
            )
            // Creating the folder is part of the probe, so if mkdirs fails the method reports no
            // access.
            if (!probeDir.exists()) {
                if (!probeDir.mkdirs()) {
                    return@runCatching false
                }
            }
            val probe = File(probeDir, ".write_probe")
            // Any I/O or security exception here is caught by runCatching and yields false; the
            // result of delete is ignored.
            FileOutputStream(probe).use { it.write(byteArrayOf(1)) }
            probe.delete()
            true
        }.getOrDefault(false)
    }

    fun request(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivity(intent)
            }.onFailure {
                // If the per-app settings screen cannot be started, this falls back to the general
                // all-files-access list.
                activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE
            )
        }
    }
}
