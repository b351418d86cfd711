/*
 * An IOException that also carries a numeric status code and an optional string code.
 */
package com.garvidex.plugin.framework.api

import java.io.IOException

class PluginApiException(
    message: String,
    val statusCode: Int,
    val code: String = ""
) : IOException(message)
