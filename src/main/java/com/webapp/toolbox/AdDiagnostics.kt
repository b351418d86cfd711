/*
 * Writes each message to Logcat under one tag. When a context is given, it also appends a
 * timestamped line to a private SharedPreferences string that keeps only its newest 12,000
 * characters. recent returns that stored string, and info and error are shorthands for log.
 */
package com.webapp.toolbox

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 广告相关的本地诊断日志。
 *
 * 这些日志会同时输出到 Logcat，也会保存在应用私有 SharedPreferences 中。
 * 请勿在这里记录 userId 加密串、SSV 签名、CUID 或完整 Cookie。
 */
object AdDiagnostics {
    private const val PREFS = "ad_diagnostics"
    private const val KEY = "events"
    private const val MAX_CHARS = 12_000
    private const val TAG = "ToolboxAdManager"

    @Synchronized
    fun log(context: Context?, level: Int, message: String, throwable: Throwable? = null) {
        // Levels other than ERROR and WARN go to Logcat as info without the throwable, but the
        // stored line still includes it.
        when (level) {
            Log.ERROR -> Log.e(TAG, message, throwable)
            Log.WARN -> Log.w(TAG, message, throwable)
            else -> Log.i(TAG, message)
        }
        if (context == null) return
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val exception = throwable?.let { " | ${it::class.java.name}: ${it.message}" }.orEmpty()
        val line = "$timestamp $message$exception\n"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).apply {
            val previous = getString(KEY, "").orEmpty()
            // takeLast trims from the front: 11,990 stored characters plus a 30-character line
            // give 12,020, so the oldest 20 are dropped, possibly mid-line.
            edit().putString(KEY, (previous + line).takeLast(MAX_CHARS)).apply()
        }
    }

    fun info(context: Context?, message: String) = log(context, Log.INFO, message)

    fun error(context: Context?, message: String, throwable: Throwable? = null) =
        log(context, Log.ERROR, message, throwable)

    fun recent(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
}
