/*
 * One shared do-nothing function to pass where a (PluginTransferProgress) -> Unit is needed.
 */
package com.webapp.toolbox

internal object TransferProgressIgnorer : (PluginTransferProgress) -> Unit {
    override fun invoke(progress: PluginTransferProgress) {
        // 忽略进度数据
    }
}
