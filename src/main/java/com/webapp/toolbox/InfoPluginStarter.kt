/*
 * Keeps a PluginInfo and starts its plugin whenever this object is called.
 */
package com.webapp.toolbox

import com.garvidex.plugin.framework.PluginManager
import com.garvidex.plugin.framework.model.PluginInfo

// 启动 PluginInfo 描述的插件
class InfoPluginStarter(private val info: PluginInfo) {
    suspend operator fun invoke() {
        PluginManager.startPlugin(info)
    }
}
