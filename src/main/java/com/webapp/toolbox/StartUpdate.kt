/*
 * Downloads and starts installing the update, then reports the outcome on the main dispatcher.
 */
package com.webapp.toolbox

import android.app.Application

import com.webapp.toolbox.data.AppUpdateInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载并发起更新安装。
 */
internal suspend fun startUpdate(
    app: Application,
    info: AppUpdateInfo,
    model: ToolboxViewModel
) {
    // check turns a false return into an exception, so both failure kinds end up in the Result.
    val result = runCatching { check(UpdateInstaller.downloadAndInstall(app, info.apkUrl)) { "更新安装失败" } }
    withContext(Dispatchers.Main) {
        applyUpdateResult(model, result)
    }
}
