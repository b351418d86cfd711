/*
 * Chooses the install button's text from the pending request: an UPDATE requirement gets the
 * "update now" wording, and every other type gets the "download and install" wording.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PluginInstallButtonLabel(
    private val request: PendingPluginInstall,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (request.requirement.type == PluginRequirementType.UPDATE) {
                "立即更新"
            } else {
                "下载并安装"
            },
        )
    }
}
