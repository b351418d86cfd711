/*
 * Calling this object from a coroutine passes the stored PluginInfo to PluginManager.startPlugin.
 */
package com.webapp.toolbox

import com.garvidex.plugin.framework.PluginManager
import com.garvidex.plugin.framework.model.PluginInfo

// 启动已安装的插件
class InstalledPluginStarter(private val installed: PluginInfo) {
    suspend operator fun invoke() {
        PluginManager.startPlugin(installed)
    }
}
