package com.webapp.toolbox

/**
 * Android 客户端版本号。
 */
object AppVersion {
    /**
     * A literal, so it changes only when edited here.
     */
    val name: String = "1.0.2"
}
