/*
 * Gives every plugin one shared content type for lazy-list row reuse.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.PluginItem

internal object PluginContentType : (PluginItem) -> Any {
    override fun invoke(plugin: PluginItem): Any = "plugin"
}
