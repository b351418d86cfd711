/*
 * Sends host errors to PluginErrorReporter: install chains a global uncaught-exception handler,
 * and report forwards caught throwables with component and plugin tags.
 */
package com.webapp.toolbox

import android.content.Context
import com.garvidex.plugin.framework.PluginErrorReporter

object ErrorReporter {
    /**
     * Each call wraps whatever handler is current, so repeated calls report one crash once per
     * call.
     */
    fun install(context: Context) {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The blocking report finishes before the previous handler runs, which on Android usually
        // ends the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            PluginErrorReporter.reportBlocking(
                context = context,
                throwable = throwable,
                component = "uncaught:${thread.name}"
            )
            // Null when no earlier handler existed; the throwable is then only reported.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    fun report(
        context: Context,
        throwable: Throwable,
        component: String = "host",
        pluginPackage: String? = null,
        extra: Map<String, Any?> = emptyMap()
    ) {
        PluginErrorReporter.report(
            context = context,
            throwable = throwable,
            component = component,
            pluginPackage = pluginPackage,
            extra = extra
        )
    }
}
