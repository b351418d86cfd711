/*
 * Wraps one JSON backend endpoint, choosing the operation with an action query parameter and
 * sending every request as a JSON POST. The private request method performs the blocking HTTP call
 * on the IO dispatcher, parses the reply and throws IOException unless both the HTTP status and
 * the envelope's success flag are good. Each public suspend function builds its payload, calls
 * request inside runCatching, maps the reply onto model objects with opt getters so missing fields
 * become defaults, and converts the outcome into an ApiResult, so callers get a value or a message
 * instead of an exception. Authenticated calls send the session token in the body rather than in a
 * header.
 */
package com.webapp.toolbox.data

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one OkHttp client for its lifetime; baseUrl serves both as the endpoint and as the base
 * for resolving relative asset URLs.
 */
class ApiClient(
    private val baseUrl: String = "https://203.0.113.10/api.php"
) {
    /**
     * The call timeout of 35 seconds bounds the whole call. That includes connecting, writing,
     * reading and any retry after a connection failure, so it can end a call before the individual
     * timeouts add up.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Media type for every request body; the UTF-8 charset matters because payloads can contain
     * non-ASCII text such as passwords or messages.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the whole response envelope, not just its data field, because some callers read data
     * as an object while others read top-level fields. A call with no payload still posts "{}".
     * Runs on Dispatchers.IO because execute() blocks the thread.
     */
    private suspend fun request(action: String, payload: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        // The action is interpolated without URL encoding; every caller in this class passes a
        // fixed literal, so this only holds while actions stay plain identifiers.
        val url = "$baseUrl?action=$action"
        Log.i("ToolboxAdManager", "api request: action=$action url=$url")
        val requestBody = payload.toString().toRequestBody(jsonType)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Toolbox-Client", "android-host")
            .post(requestBody)
            .build()
        // use closes the response on every path, including the throws below, so connections go
        // back to the pool.
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            Log.i("ToolboxAdManager", "api response: action=$action http=${response.code} bytes=${bodyText.length}")
            // Any body that is not a JSON object is reported with the same fixed message, whatever
            // the HTTP status was, so a non-JSON error reply loses its status code here (it is
            // still logged above).
            val json = runCatching { JSONObject(bodyText) }.getOrElse {
                throw IOException("服务器响应格式错误")
            }
            // Both checks must pass. A 200 reply with success false fails, and so does a non-2xx
            // reply whose body claims success. The server's message becomes the exception text,
            // which toApiResult then shows to the caller.
            if (!response.isSuccessful || !json.optBoolean("success")) {
                // Only the first 500 characters of the body are logged, to keep log lines bounded.
                Log.e("ToolboxAdManager", "api failure: action=$action message=${json.optString("message")} body=${bodyText.take(500)}")
                throw IOException(json.optString("message", "请求失败"))
            }
            json
        }
    }

    // Wraps the outcome in an ApiResult, falling back to the given text when the error has no message.
    private fun <T> Result<T>.toApiResult(fallback: String): ApiResult<T> = fold(
        onSuccess = { ApiResult(it) },
        onFailure = { ApiResult<T>(null, it.message ?: fallback) }
    )

    /**
     * getJSONObject throws when data is absent, which turns into a failed result. The nested
     * sections instead fall back to empty objects, so a missing section just leaves its feature
     * disabled with default numbers.
     */
    suspend fun bootstrap(): ApiResult<BootstrapData> = runCatching {
        val data = request("bootstrap").getJSONObject("data")
        val ad = data.optJSONObject("ad") ?: JSONObject()
        val checkin = data.optJSONObject("checkin") ?: JSONObject()
        val card = data.optJSONObject("card") ?: JSONObject()
        val invite = data.optJSONObject("invite") ?: JSONObject()
        val lzy = data.optJSONObject("lzy") ?: JSONObject()
        // The timeout is clamped, so 2 becomes 5 and 1000 becomes 600. The resolver path, relative
        // by default, is made absolute against baseUrl.
        val config = AppConfig(
            title = data.optString("app_title", "Toolbox"),
            registerPoints = data.optInt("register_points", 0),
            adEnabled = ad.optBoolean("enabled"),
            adRewardPoints = ad.optInt("reward_points", 0),
            adAppId = ad.optString("app_id"),
            adRewardId = ad.optString("reward_id"),
            checkinEnabled = checkin.optBoolean("enabled"),
            checkinPoints = checkin.optInt("points", 0),
            cardRechargeEnabled = card.optBoolean("enabled"),
            cardRechargeUrl = card.optString("url"),
            cardRechargeNotice = card.optString("notice"),
            inviteEnabled = invite.optBoolean("enabled"),
            inviteRegisterReward = invite.optInt("register_reward", 0),
            inviteRebatePercent = invite.optInt("rebate_percent", 10),
            lzyResolverUrl = resolveAssetUrl(lzy.optString("resolver_url", "/api.php?action=resolve_plugin_download")),
            lzyTimeoutSeconds = lzy.optInt("timeout_seconds", 30).coerceIn(5, 600),
            lzyFallbackDirect = lzy.optBoolean("fallback_direct", true)
        )
        // A missing array gives an empty list, but any entry that is not an object makes
        // getJSONObject throw and fails the whole bootstrap.
        val categoriesArray = data.optJSONArray("categories") ?: JSONArray()
        val categories = buildList {
            for (index in 0 until categoriesArray.length()) {
                val item = categoriesArray.getJSONObject(index)
                add(AppCategory(item.optInt("id"), item.optString("name")))
            }
        }
        BootstrapData(config, categories)
    }.toApiResult("加载失败")

    /**
     * When the server omits mode, browser is assumed.
     */
    suspend fun appUpdate(): ApiResult<AppUpdateInfo> = runCatching {
        val data = request("app_update").getJSONObject("data")
        AppUpdateInfo(
            versionName = data.optString("version_name"),
            content = data.optString("content"),
            mode = data.optString("mode", "browser"),
            apkUrl = data.optString("apk_url")
        )
    }.toApiResult("更新信息获取失败")

    /**
     * If remaining_points is absent, the balance cached in the caller's session is kept rather
     * than reset to zero.
     */
    suspend fun checkinStatus(user: UserSession): ApiResult<CheckinStatus> = runCatching {
        val data = request("checkin_status", JSONObject().put("token", user.token)).getJSONObject("data")
        CheckinStatus(
            enabled = data.optBoolean("enabled"),
            checkedIn = data.optBoolean("checked_in"),
            points = data.optInt("points"),
            remainingPoints = data.optInt("remaining_points", user.points)
        )
    }.toApiResult("签到状态加载失败")

    /**
     * Unlike the other calls, this builds the ApiResult itself so a successful check-in also
     * carries the server's message. getOrElse then replaces only the failure path. enabled is set
     * to true because a successful reply implies the feature is on.
     */
    suspend fun checkin(user: UserSession): ApiResult<CheckinStatus> = runCatching {
        val response = request("checkin", JSONObject().put("token", user.token))
        val data = response.getJSONObject("data")
        ApiResult(
            CheckinStatus(
                enabled = true,
                checkedIn = data.optBoolean("checked_in"),
                remainingPoints = data.optInt("remaining_points", user.points),
                awardedPoints = data.optInt("awarded_points")
            ),
            response.optString("message")
        )
    }.getOrElse { ApiResult(null, it.message ?: "签到失败") }

    /**
     * The server may return data as an object with paging fields or as a bare array, and both
     * shapes are accepted. If the key is missing entirely, get throws and the call fails.
     */
    suspend fun plugins(categoryId: Int, page: Int = 1, limit: Int = 40): ApiResult<PluginPage> = runCatching {
        val data = request(
            "plugins",
            JSONObject().put("category_id", categoryId).put("page", page).put("limit", limit)
        ).get("data")
        when (data) {
            is JSONObject -> {
                val array = data.optJSONArray("plugins") ?: JSONArray()
                // Without has_more, a full page is taken to mean more exist. With limit 40, 40
                // items give true and 39 give false.
                PluginPage(
                    items = parsePlugins(array),
                    page = data.optInt("page", page),
                    hasMore = data.optBoolean("has_more", array.length() >= limit)
                )
            }
            is JSONArray -> PluginPage(parsePlugins(data), page, data.length() >= limit)
            else -> PluginPage(parsePlugins(JSONArray()), page, 0 >= limit)
        }
    }.toApiResult("插件加载失败")

    /**
     * The email is sent as both email and username, so accounts created here have identical values
     * in both fields.
     */
    suspend fun register(email: String, password: String, deviceId: String): ApiResult<UserSession> = runCatching {
        val data = request(
            "register",
            JSONObject()
                .put("email", email)
                .put("username", email)
                .put("password", password)
                .put("device_id", deviceId)
        ).getJSONObject("data")
        // The returned object must carry the token; parseSession leaves it empty otherwise, and
        // later authenticated calls would send an empty token.
        parseSession(data)
    }.toApiResult("注册失败")

    suspend fun login(email: String, password: String): ApiResult<UserSession> = runCatching {
        val data = request("login", JSONObject().put("email", email).put("password", password)).getJSONObject("data")
        parseSession(data)
    }.toApiResult("登录失败")

    suspend fun currentUser(user: UserSession): ApiResult<UserSession> = runCatching {
        val data = request("me", JSONObject().put("token", user.token)).getJSONObject("data")
        // The me reply may not include a token, so the caller's token is copied back in to keep
        // the session usable.
        parseSession(data).copy(token = user.token)
    }.toApiResult("用户信息加载失败")

    /**
     * The reply body is ignored; success just means request did not throw.
     */
    suspend fun changePassword(token: String, oldPassword: String, newPassword: String): ApiResult<Unit> = runCatching {
        request(
            "change_password",
            JSONObject()
                .put("token", token)
                .put("old_password", oldPassword)
                .put("new_password", newPassword)
        )
        Unit
    }.toApiResult("修改失败")

    suspend fun redeemCard(token: String, code: String): ApiResult<CardRechargeResult> = runCatching {
        val data = request("redeem_card", JSONObject().put("token", token).put("code", code)).getJSONObject("data")
        // Missing numbers default to 0 here, since only a token is passed and there is no cached
        // balance to fall back on. message is left empty.
        CardRechargeResult(
            addedPoints = data.optInt("points", 0),
            remainingPoints = data.optInt("remaining_points", 0),
            message = ""
        )
    }.toApiResult("卡密充值失败")

    suspend fun inviteInfo(user: UserSession): ApiResult<InviteInfo> = runCatching {
        val data = request("invite_info", JSONObject().put("token", user.token)).getJSONObject("data")
        InviteInfo(
            enabled = data.optBoolean("enabled"),
            inviteCode = data.optString("invite_code"),
            inviteUrl = data.optString("invite_url"),
            registerReward = data.optInt("register_reward"),
            rebatePercent = data.optInt("rebate_percent"),
            inviteeCount = data.optInt("invitee_count"),
            registerRewardTotal = data.optInt("register_reward_total"),
            rebateTotal = data.optInt("rebate_total")
        )
    }.toApiResult("邀请信息加载失败")

    /**
     * has_more defaults to false here, unlike plugins, which infers it from page size.
     */
    suspend fun inviteList(user: UserSession, page: Int = 1, limit: Int = 15): ApiResult<InviteePage> = runCatching {
        val data = request(
            "invite_list",
            JSONObject().put("token", user.token).put("page", page).put("limit", limit)
        ).getJSONObject("data")
        val array = data.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    InviteeItem(
                        id = item.optLong("id"),
                        username = item.optString("username"),
                        email = item.optString("email"),
                        createdAt = item.optString("created_at"),
                        rebateCount = item.optInt("rebate_count"),
                        rebateTotal = item.optInt("rebate_total")
                    )
                )
            }
        }
        // The page falls back to the requested one when the server omits it.
        InviteePage(items, data.optInt("page", page), data.optBoolean("has_more"))
    }.toApiResult("邀请列表加载失败")

    suspend fun inviteLogs(user: UserSession, page: Int = 1, limit: Int = 15): ApiResult<InviteLogPage> = runCatching {
        val data = request(
            "invite_logs",
            JSONObject().put("token", user.token).put("page", page).put("limit", limit)
        ).getJSONObject("data")
        val array = data.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    InviteLogItem(
                        id = item.optLong("id"),
                        type = item.optString("type"),
                        inviteeName = item.optString("invitee_name"),
                        basePoints = item.optInt("base_points"),
                        rate = item.optInt("rate"),
                        rewardPoints = item.optInt("reward_points"),
                        createdAt = item.optString("created_at")
                    )
                )
            }
        }
        InviteLogPage(items, data.optInt("page", page), data.optBoolean("has_more"))
    }.toApiResult("返积分明细加载失败")

    /**
     * The token is optional so anonymous users can still fetch messages. Items, unread, page and
     * has_more are read from the top level of the envelope rather than from a nested data object.
     */
    suspend fun messages(user: UserSession?, page: Int = 1, limit: Int = 20): ApiResult<MessagePage> = runCatching {
        val payload = JSONObject()
        if (user != null) {
            payload.put("token", user.token)
        }
        payload.put("page", page)
        payload.put("limit", limit)
        val data = request("messages", payload)
        MessagePage(
            items = parseMessages(data),
            unread = data.optInt("unread", 0),
            page = data.optInt("page", page),
            hasMore = data.optBoolean("has_more")
        )
    }.toApiResult("消息加载失败")

    suspend fun systemMessages(user: UserSession?, page: Int = 1, limit: Int = 20): ApiResult<MessagePage> = runCatching {
        // Without a user no request is made, and an empty page with zero unread and no more pages
        // is returned.
        if (user == null) {
            MessagePage(emptyList(), 0, page, false)
        } else {
            val payload = JSONObject()
                .put("token", user.token)
                .put("page", page)
                .put("limit", limit)
            val data = request("system_messages", payload)
            MessagePage(
                items = parseMessages(data),
                unread = data.optInt("unread", 0),
                page = data.optInt("page", page),
                hasMore = data.optBoolean("has_more")
            )
        }
    }.toApiResult("系统消息加载失败")

    /**
     * Reads the envelope's top-level data array. The two flags count as set only when the value
     * reads as the integer 1, and a missing message_type defaults to system.
     */
    private fun parseMessages(data: JSONObject): List<MessageItem> {
        val array = data.optJSONArray("data") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    MessageItem(
                        id = item.optLong("id"),
                        title = item.optString("title"),
                        content = item.optString("content"),
                        forcePopup = item.optInt("force_popup") == 1,
                        isRead = item.optInt("is_read") == 1,
                        createdAt = item.optString("created_at"),
                        messageType = item.optString("message_type", "system"),
                        businessKey = item.optString("business_key"),
                        payloadJson = item.optString("payload_json")
                    )
                )
            }
        }
    }

    /**
     * Regular and system messages use separate read endpoints, so the id must be sent to the
     * endpoint matching the list it came from.
     */
    suspend fun markMessageRead(user: UserSession, messageId: Long): ApiResult<Unit> = runCatching {
        request("read_message", JSONObject().put("token", user.token).put("message_id", messageId))
        Unit
    }.toApiResult("操作失败")

    suspend fun markSystemMessageRead(user: UserSession, messageId: Long): ApiResult<Unit> = runCatching {
        request("system_message_read", JSONObject().put("token", user.token).put("message_id", messageId))
        Unit
    }.toApiResult("操作失败")

    /**
     * Marks every system message read in one call; there is no equivalent for regular messages in
     * this class.
     */
    suspend fun markAllSystemMessagesRead(user: UserSession): ApiResult<Unit> = runCatching {
        request("system_messages_read_all", JSONObject().put("token", user.token))
        Unit
    }.toApiResult("操作失败")

    /**
     * Like messages, entries sit in the envelope's top-level data array and paging fields are read
     * from the top level.
     */
    suspend fun pointLogs(user: UserSession, page: Int = 1, limit: Int = 20): ApiResult<PointLogPage> = runCatching {
        val data = request(
            "point_logs",
            JSONObject().put("token", user.token).put("page", page).put("limit", limit)
        )
        val array = data.optJSONArray("data") ?: JSONArray()
        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    PointLogItem(
                        id = item.optLong("id"),
                        amount = item.optInt("amount"),
                        reason = item.optString("reason"),
                        createdAt = item.optString("created_at")
                    )
                )
            }
        }
        PointLogPage(items, data.optInt("page", page), data.optBoolean("has_more"))
    }.toApiResult("积分流水加载失败")

    /**
     * A reply without status is treated as pending, and the balance falls back to the cached
     * session points.
     */
    suspend fun adRewardStatus(user: UserSession, transId: String): ApiResult<AdRewardStatus> = runCatching {
        val data = request(
            "ad_reward_status",
            JSONObject().put("token", user.token).put("trans_id", transId)
        ).getJSONObject("data")
        AdRewardStatus(
            status = data.optString("status", "pending"),
            points = data.optInt("points", 0),
            remainingPoints = data.optInt("remaining_points", user.points),
            message = data.optString("message")
        )
    }.toApiResult("奖励状态查询失败")

    /**
     * Sends the transaction id and placement under trans_id and placement_id, the same trans_id
     * key that adRewardStatus sends.
     */
    suspend fun registerAdRewardIntent(user: UserSession, transId: String, placementId: String): ApiResult<Unit> = runCatching {
        request(
            "ad_reward_intent",
            JSONObject()
                .put("token", user.token)
                .put("trans_id", transId)
                .put("placement_id", placementId)
        )
        Unit
    }.toApiResult("奖励登记失败")

    suspend fun sendAdEvent(
        user: UserSession,
        event: String,
        placementId: String,
        transId: String? = null,
        message: String? = null
    ): ApiResult<Unit> = runCatching {
        val payload = JSONObject()
            .put("token", user.token)
            .put("event", event)
            .put("placement_id", placementId)
        // Blank optional fields are left out instead of being sent as empty strings.
        if (!transId.isNullOrBlank()) payload.put("trans_id", transId)
        if (!message.isNullOrBlank()) payload.put("message", message)
        request("ad_event", payload)
        Unit
    }.toApiResult("上报失败")

    /**
     * Returns the new balance, falling back to the cached one. The fallback text is used only when
     * the exception has no message, so the server's own message normally wins.
     */
    suspend fun consumePoints(user: UserSession, plugin: PluginItem): ApiResult<Int> = runCatching {
        val payload = JSONObject().put("token", user.token).put("slug", plugin.slug)
        val data = request("consume_points", payload).getJSONObject("data")
        data.optInt("remaining_points", user.points)
    }.toApiResult("积分不足")

    /**
     * Works without a session; the token and slug are added only when present.
     */
    suspend fun sendEvent(user: UserSession?, type: String, plugin: PluginItem? = null): ApiResult<Unit> = runCatching {
        val payload = JSONObject().put("type", type)
        if (user != null) payload.put("token", user.token)
        if (plugin != null) payload.put("slug", plugin.slug)
        request("event", payload)
        Unit
    }.toApiResult("上报失败")

    suspend fun markActive(user: UserSession): ApiResult<Unit> = runCatching {
        request("active", JSONObject().put("token", user.token))
        Unit
    }.toApiResult("活跃上报失败")

    /**
     * Each entry must be a JSON object or getJSONObject throws and the whole list fails to parse.
     * release_version is raised to at least 1, so 0 becomes 1, and a negative file_size becomes 0.
     */
    private fun parsePlugins(array: JSONArray): List<PluginItem> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
                PluginItem(
                    id = item.optLong("id"),
                    name = item.optString("name"),
                    slug = item.optString("slug"),
                    description = item.optString("description"),
                    iconUrl = resolveAssetUrl(if (item.isNull("icon_url")) "" else item.optString("icon_url")),
                    packageName = item.optString("package_name"),
                    version = item.optString("version"),
                    releaseVersion = item.optInt("release_version", 1).coerceAtLeast(1),
                    downloadUrl = item.optString("download_url"),
                    fileSize = item.optLong("file_size", 0L).coerceAtLeast(0L),
                    fileHash = item.optString("file_hash"),
                    pointsCost = item.optInt("points_cost"),
                    hasBackend = item.optBooleanCompat("has_backend"),
                    isTop = item.optBooleanCompat("is_top"),
                    categoryName = item.optString("category_name", "其他"),
                    categoryId = item.optInt("category_id")
                )
            )
        }
    }

    /**
     * Missing fields become 0 or an empty string. The login, register and me replies all go
     * through here, which is why currentUser re-applies the token.
     */
    private fun parseSession(data: JSONObject) = UserSession(
        id = data.optLong("id"),
        username = data.optString("username"),
        email = data.optString("email"),
        points = data.optInt("points"),
        token = data.optString("token")
    )

    /**
     * Blank input gives an empty string. Otherwise the URL is resolved like a browser link: with a
     * base ending in /api.php, "icons/a.png" lands beside api.php, "/x.png" at the host root, and
     * an absolute URL is kept as is. If the base or the result cannot be parsed, the trimmed text
     * is returned unchanged.
     */
    private fun resolveAssetUrl(rawUrl: String): String {
        val text = rawUrl.trim()
        if (text.isBlank()) return ""
        val base = baseUrl.toHttpUrlOrNull() ?: return text
        return base.resolve(text)?.toString() ?: text
    }

    // Accepts booleans, non-zero numbers and the strings "1" / "true".
    private fun JSONObject.optBooleanCompat(name: String): Boolean {
        // opt returns null when the key is absent, while a JSON null arrives as a non-null
        // placeholder object.
        val value = opt(name)
        // Examples: 2 gives true, 0.5 truncates to 0 and gives false, "TRUE" gives true, and "yes"
        // or a JSON null, whose text is "null", gives false.
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            // A missing key means false.
            null -> false
            else -> value.toString().equals("1", ignoreCase = true) || value.toString().equals("true", ignoreCase = true)
        }
    }
}
