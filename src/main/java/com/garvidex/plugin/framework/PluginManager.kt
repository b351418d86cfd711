/*
 * Stores plugin APKs under a root folder and launches them. init or ensureInitialized must run
 * first: apkFile and startPlugin throw IllegalStateException while root or appContext is null.
 * Every lookup resolves the package's folder through apkFile and then parses the stored APK with
 * read. replace copies a new APK in, uninstall deletes the folder, and startPlugin records the
 * package it last launched.
 */
package com.garvidex.plugin.framework

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.garvidex.plugin.framework.model.PluginInfo
import java.io.File
import java.io.IOException

/**
 * Registry of installed plugins: each plugin APK is kept as `<root>/<packageName>/plugin.apk`.
 * A plugin is started through the Intent for the entry activity named in its APK.
 */
object PluginManager {
    private const val APK_NAME = "plugin.apk"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var root: File? = null

    @Volatile
    private var currentPluginPackage: String? = null

    // Runs in Application.attachBaseContext, where applicationContext is still null.
    fun init(context: Context, pluginRegistryRoot: File) {
        appContext = context.applicationContext ?: context
        root = pluginRegistryRoot
    }

    fun ensureInitialized(context: Context, pluginRegistryRoot: File) {
        // Calls init only while either field is still null, so a later call cannot swap an
        // existing root for another.
        if (root == null || appContext == null) init(context, pluginRegistryRoot)
    }

    fun replace(context: Context, apkPath: String, packageName: String): PluginInfo {
        val target = apkFile(packageName)
        target.parentFile?.mkdirs()
        // The destination folder is named by the caller's packageName, while the returned info
        // carries the package name parsed from the copied APK. copyTo replaces any existing
        // plugin.apk.
        File(apkPath).copyTo(target, overwrite = true)
        return read(context, target) ?: throw IOException("无法读取已安装的插件")
    }

    fun getInstalledVersionCode(context: Context, packageName: String): Int? =
        read(context, apkFile(packageName))?.versionCode

    fun loadInstalled(context: Context, packageName: String): PluginInfo =
        read(context, apkFile(packageName)) ?: throw IOException("插件未安装或文件已损坏")

    fun hasInstalledFiles(packageName: String): Boolean = apkFile(packageName).isFile

    fun uninstall(packageName: String): Boolean {
        val dir = apkFile(packageName).parentFile ?: return false
        dir.deleteRecursively()
        if (currentPluginPackage == packageName) currentPluginPackage = null
        // Reports whether the folder is gone afterwards, so a package that was never installed
        // also yields true.
        return !dir.exists()
    }

    fun startPlugin(plugin: PluginInfo) {
        val context = checkNotNull(appContext) { "PluginManager 尚未初始化" }
        val entry = plugin.entryActivity ?: throw IOException("插件没有可启动的页面")
        // NEW_TASK is required because the launch comes from the stored application context rather
        // than from an activity.
        context.startActivity(
            Intent(Intent.ACTION_MAIN)
                .setComponent(ComponentName(plugin.packageName, entry))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Set only after startActivity returns, so a launch that throws leaves the previous value
        // in place.
        currentPluginPackage = plugin.packageName
    }

    fun getCurrentPluginPackageName(): String? = currentPluginPackage

    private fun apkFile(packageName: String): File =
        File(File(checkNotNull(root) { "PluginManager 尚未初始化" }, packageName), APK_NAME)

    // The entry activity is the first activity the APK's manifest declares.
    @Suppress("DEPRECATION")
    private fun read(context: Context, apk: File): PluginInfo? {
        // Returns null for a missing file or an archive the package manager cannot parse. Callers
        // turn that null into an IOException or a null version code.
        if (!apk.isFile) return null
        val info = context.packageManager
            .getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_ACTIVITIES) ?: return null
        return PluginInfo(
            packageName = info.packageName,
            versionCode = info.versionCode,
            entryActivity = info.activities?.firstOrNull()?.name
        )
    }
}
