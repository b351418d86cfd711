/*
 * Copies the plugin index's current values into a new list.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

/**
 * 读取当前索引内的插件列表。
 */
internal suspend fun indexedPlugins(model: ToolboxViewModel): List<PluginItem> {
    return model.pluginIndex.values.toList()
}
