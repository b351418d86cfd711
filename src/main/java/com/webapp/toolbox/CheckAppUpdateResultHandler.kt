/*
 * Turns an update-check response into UI state, publishing the update only when the remote version
 * compares above the running app's.
 */
package com.webapp.toolbox

import com.webapp.toolbox.data.ApiResult
import com.webapp.toolbox.data.AppUpdateInfo

/**
 * 处理更新检查结果。
 */
internal suspend fun handleAppUpdateResult(
    model: ToolboxViewModel,
    result: ApiResult<AppUpdateInfo>,
    silent: Boolean
) {
    model._updateChecking.value = false
    val info = result.value
    if (info == null || info.versionName.isBlank()) {
        // Silent checks drop missing or blank-version responses without touching the error state.
        if (!silent) model._error.value = result.message?.takeIf { it.isNotBlank() } ?: "未获取到更新信息"
        return
    }

    // Equal or lower versions publish nothing; the old install message is cleared only when a
    // newer update is stored.
    if (model.compareVersions(info.versionName.trim(), AppVersion.name) > 0) {
        model._appUpdate.value = info
        model._updateMessage.value = null
    } else if (!silent) {
        model._error.value = "当前已是最新版本 v" + AppVersion.name
    }
}
