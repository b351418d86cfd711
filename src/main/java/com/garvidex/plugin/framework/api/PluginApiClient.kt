/*
 * Sends plugin requests as JSON POSTs to the API base URL and returns the parsed response object.
 * The public settings and call methods validate the slug and endpoint, then share the private
 * call. That call attaches the user token, enforces login, caps the response size and turns
 * non-2xx or success=false replies into PluginApiException. runInterruptible runs the blocking I/O
 * on Dispatchers.IO and lets coroutine cancellation interrupt it.
 */
package com.garvidex.plugin.framework.api

import com.quararex.box.api.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object PluginApiClient {
    /**
     * The cap is 2 * 1024 * 1024 and counts decoded characters, not bytes.
     */
    private const val MAX_RESPONSE_CHARS = 2_097_152
    /**
     * A lowercase letter followed by 2–63 lowercase letters, digits or underscores, so 3–64
     * characters in total: "ab" fails and "abc" passes.
     */
    private val SLUG_PATTERN = Regex("^[a-z][a-z0-9_]{2,63}$")
    /**
     * Hyphens are also allowed here, and the length is 1–64 characters.
     */
    private val ENDPOINT_PATTERN = Regex("^[a-z][a-z0-9_-]{0,63}$")

    suspend fun settings(slug: String): JSONObject {
        val body = JSONObject().put("slug", validateSlug(slug))
        // Settings work without login. A missing or non-object "data" field yields an empty
        // object, not an error.
        return call("plugin_settings", body, requireLogin = false).optJSONObject("data") ?: JSONObject()
    }

    suspend fun call(
        slug: String,
        endpoint: String,
        params: JSONObject = JSONObject(),
        requireLogin: Boolean = true
    ): JSONObject {
        // The copy keeps the caller's params unchanged. The slug, endpoint and later the token
        // overwrite any keys of the same name.
        val body = params.copy()
            .put("slug", validateSlug(slug))
            .put("endpoint", validateEndpoint(endpoint))
        return call("plugin_api", body, requireLogin)
    }

    private suspend fun call(action: String, payload: JSONObject, requireLogin: Boolean): JSONObject =
        runInterruptible(Dispatchers.IO) {
            val token = UserManager.getUserToken()
            // The check runs before any connection is opened and fails with status 401.
            if (requireLogin && token.isNullOrBlank()) {
                throw PluginApiException("请先登录后再使用此功能", 401, "UNAUTHENTICATED")
            }
            // The token is sent whenever one exists, even if login is not required.
            if (!token.isNullOrBlank()) payload.put("token", token)

            val connection = URL("${UserManager.getApiBaseUrl()}?action=$action").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 25_000
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("X-Toolbox-Client", "plugin-framework")
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

                val status = connection.responseCode
                // errorStream can be null. The body then parses as an empty string, which fails
                // below as a format error.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                    val output = StringBuilder()
                    val buffer = CharArray(8192)
                    // The limit is checked after each 8192-character chunk, so up to one chunk
                    // past the cap can be buffered before the exception.
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        output.appendRange(buffer, 0, read)
                        // Refuse oversized responses instead of buffering them fully
                        if (output.length > MAX_RESPONSE_CHARS) {
                            throw PluginApiException("服务器响应数据过大", status)
                        }
                    }
                    output.toString()
                }
                val json = runCatching { JSONObject(raw.orEmpty()) }.getOrElse {
                    throw PluginApiException("服务器响应格式错误", status)
                }
                // Both conditions must hold: an HTTP 200 reply with success=false still throws. A
                // blank message falls back to text naming the HTTP status, and a missing code
                // becomes "".
                if (status !in 200..299 || !json.optBoolean("success", false)) {
                    throw PluginApiException(
                        json.optString("message").ifBlank { "请求失败（HTTP $status）" },
                        status,
                        json.optString("code")
                    )
                }
                json
            } finally {
                connection.disconnect()
            }
        }

    private fun JSONObject.copy(): JSONObject {
        // This deep-copies the object by serializing it and parsing it again.
        return JSONObject(this.toString())
    }
    private fun validateSlug(value: String): String = value.trim().also {
        // Surrounding spaces are trimmed before matching, so " abc " passes and "abc" is returned.
        // A failing value throws IllegalArgumentException.
        require(SLUG_PATTERN.matches(it)) { "插件标识无效" }
    }
    private fun validateEndpoint(value: String): String = value.trim().also {
        require(ENDPOINT_PATTERN.matches(it)) { "插件接口名称无效" }
    }
}
