/*
 * Returns the fixed text "plugin" for every item, ignoring its fields.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

private object PluginLabelProvider : (PluginItem) -> String {
    override fun invoke(plugin: PluginItem): String = "plugin"
}
