// Stands in for the app's backend (api.php): a small in-memory server on the JDK's com.sun.net.httpserver.
// Seed data: stubs/backend/seed.json; served files: target/stub-files/<package>.apk (built by prepare.sh).
// Start: see stubs/README.md; from tests: BackendStub.start(port = 0).
package stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

@Suppress("UNCHECKED_CAST")
class BackendStub private constructor(private val root: File, port: Int) {
    private class ApiError(val status: Int, message: String) : Exception(message)

    class User(val id: Long, val email: String, val username: String, var password: String, var points: Int,
        val inviteCode: String, val inviterId: Long?, val createdAt: String, var checkinDate: LocalDate? = null)

    private class SystemMessage(val id: Long, val userId: Long, val title: String, val content: String,
        val type: String, val businessKey: String, val createdAt: String, var read: Boolean = false)

    private val seed = Json.parse(File(root, "stubs/backend/seed.json").readText()) as Map<String, Any?>
    /** The seed's "config" (bootstrap), mutable so tests can switch features off. */
    val config = seed["config"] as MutableMap<String, Any?>
    /** The seed's "app_update" entry, mutable so tests can change mode or version. */
    val appUpdate = seed["app_update"] as MutableMap<String, Any?>
    private val categories = seed["categories"] as List<Map<String, Any?>>
    private val plugins = (seed["plugins"] as List<MutableMap<String, Any?>>).onEach { plugin ->
        val file = apk(plugin["package_name"] as String)
        plugin["file_size"] = file.length()
        plugin["file_hash"] = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        plugin["download_url"] = "/files/${file.name}"
        plugin["icon_url"] = ""
        plugin["category_name"] = categories.first { it["id"] == plugin["category_id"] }["name"]
    }
    private val pluginSettings = seed["plugin_settings"] as Map<String, Any?>
    private val announcements = (seed["announcements"] as List<Map<String, Any?>>).sortedByDescending { it["id"] as Long }
    private val cards = (seed["cards"] as Map<String, Long>).mapValues { it.value.toInt() }
    private val usedCards = mutableMapOf<String, Long>()
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Long>()
    private val readAnnouncements = mutableMapOf<Long, MutableSet<Long>>()
    private val systemMessages = mutableListOf<SystemMessage>()
    private val pointLogs = mutableListOf<Map<String, Any?>>()
    private val inviteLogs = mutableListOf<Map<String, Any?>>()
    private val adRewards = mutableMapOf<String, Map<String, Any?>>()
    private val adIntents = mutableMapOf<String, Long>()

    /** report_error payloads, oldest first. */
    val reportedErrors = mutableListOf<Map<String, Any?>>()
    /** active / event / ad_event calls as received (with "action"), oldest first. */
    val events = mutableListOf<Map<String, Any?>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    /** The api url to put in `api_base_url`. */
    val url: String get() = "http://127.0.0.1:$port/api.php"

    init {
        for (u in seed["users"] as List<Map<String, Any?>>) {
            newUser(u["email"] as String, u["username"] as String, u["password"] as String, (u["points"] as Long).toInt(), null)
        }
        server.createContext("/api.php") { ex -> handle(ex) { api(ex) } }
        server.createContext("/files/") { ex -> handle(ex) { serveFile(ex) } }
        server.createContext("/invite") { ex -> handle(ex) { invitePage(ex) } }
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun user(email: String): User? = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    @Synchronized
    fun points(email: String): Int? = user(email)?.points

    private fun apk(packageName: String) = File(root, "target/stub-files/$packageName.apk").also {
        check(it.isFile) { "missing $it: run prepare.sh (mvn compile) first" }
    }

    private fun handle(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            runCatching { send(ex, 500, Json.write(mapOf("success" to false, "message" to (e.message ?: "服务器错误")))) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: String, type: String = "application/json; charset=utf-8") {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun api(ex: HttpExchange) {
        val params = LinkedHashMap<String, Any?>()
        ex.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val (k, v) = (it.split("=", limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            params[k] = v
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val origin = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        val answer = try {
            if (body.isNotBlank()) {
                params.putAll(runCatching { Json.parse(body) as Map<String, Any?> }.getOrElse { throw ApiError(400, "请求格式错误") })
            }
            synchronized(this) { action(params["action"]?.toString().orEmpty(), Params(params), origin) }
        } catch (e: ApiError) {
            send(ex, e.status, Json.write(mapOf("success" to false, "message" to e.message, "code" to if (e.status == 401) "UNAUTHENTICATED" else "")))
            return
        }
        send(ex, 200, Json.write(mapOf("success" to true, "message" to "ok") + answer))
    }

    private class Params(val map: Map<String, Any?>) {
        fun str(name: String) = map[name]?.toString()?.trim().orEmpty()
        fun int(name: String, default: Int): Int = when (val v = map[name]) {
            null -> default
            is Number -> v.toInt()
            else -> v.toString().trim().toIntOrNull() ?: throw ApiError(400, "参数 $name 无效")
        }
        fun required(name: String) = str(name).ifEmpty { throw ApiError(400, "缺少参数 $name") }
    }

    /** Answers one action; the map is merged into `{"success": true, "message": "ok"}`. */
    private fun action(action: String, p: Params, origin: String): Map<String, Any?> = when (action) {
        "bootstrap" -> data(config + ("categories" to categories))
        "app_update" -> data(mapOf("version_name" to appUpdate["version"], "content" to appUpdate["content"],
            "mode" to appUpdate["mode"], "apk_url" to "$origin/files/${appUpdate["package_name"]}.apk"))
        "register" -> register(p)
        "login" -> {
            val u = user(p.required("email"))?.takeIf { it.password == p.str("password") } ?: throw ApiError(400, "邮箱或密码错误")
            data(session(u, newToken(u)))
        }
        "me" -> auth(p).let { data(session(it, p.str("token"))) }
        "change_password" -> {
            val u = auth(p)
            if (u.password != p.str("old_password")) throw ApiError(400, "原密码错误")
            u.password = p.required("new_password").also { if (it.length < 6) throw ApiError(400, "新密码至少 6 位") }
            mapOf("message" to "密码已修改")
        }
        "active" -> { auth(p); event(action, p) }
        "event" -> { if (p.str("token").isNotEmpty()) auth(p); p.required("type"); event(action, p) }
        "ad_event" -> { auth(p); p.required("event"); event(action, p) }
        "checkin_status" -> {
            val u = auth(p)
            val checkin = config["checkin"] as Map<String, Any?>
            data(mapOf("enabled" to checkin["enabled"], "checked_in" to (u.checkinDate == LocalDate.now()),
                "points" to checkin["points"], "remaining_points" to u.points))
        }
        "checkin" -> checkin(p)
        "plugins" -> {
            val categoryId = p.int("category_id", 0)
            if (categories.none { (it["id"] as Long).toInt() == categoryId }) throw ApiError(400, "分类不存在")
            val (items, page, hasMore) = page(plugins.filter { (it["category_id"] as Long).toInt() == categoryId }, p, 40)
            data(mapOf("plugins" to items, "page" to page, "has_more" to hasMore))
        }
        "resolve_plugin_download" -> data(mapOf("url" to plugin(p)["download_url"], "source" to "server"))
        "messages" -> {
            val u = if (p.str("token").isNotEmpty()) auth(p) else null
            val read = u?.let { readAnnouncements[it.id] }.orEmpty()
            val (items, page, hasMore) = page(announcements, p, 20)
            mapOf("data" to items.map { it + mapOf("force_popup" to 0, "is_read" to if (it["id"] in read) 1 else 0,
                "message_type" to "announcement", "business_key" to "", "payload_json" to "") },
                "unread" to announcements.count { it["id"] !in read }, "page" to page, "has_more" to hasMore)
        }
        "read_message" -> {
            val u = auth(p)
            val id = p.required("message_id").toLongOrNull()
            if (announcements.none { it["id"] == id }) throw ApiError(400, "消息不存在")
            readAnnouncements.getOrPut(u.id) { mutableSetOf() }.add(id!!)
            mapOf()
        }
        "system_messages" -> {
            val u = auth(p)
            val mine = systemMessages.filter { it.userId == u.id }.reversed()
            val (items, page, hasMore) = page(mine, p, 20)
            mapOf("data" to items.map {
                mapOf("id" to it.id, "title" to it.title, "content" to it.content, "force_popup" to 0, "is_read" to if (it.read) 1 else 0,
                    "created_at" to it.createdAt, "message_type" to it.type, "business_key" to it.businessKey, "payload_json" to "")
            }, "unread" to mine.count { !it.read }, "page" to page, "has_more" to hasMore)
        }
        "system_message_read" -> {
            val u = auth(p)
            val id = p.required("message_id").toLongOrNull()
            (systemMessages.firstOrNull { it.id == id && it.userId == u.id } ?: throw ApiError(400, "消息不存在")).read = true
            mapOf()
        }
        "system_messages_read_all" -> {
            val u = auth(p)
            val unread = systemMessages.filter { it.userId == u.id && !it.read }.onEach { it.read = true }
            data(mapOf("updated" to unread.size))
        }
        "point_logs" -> {
            val u = auth(p)
            val (items, page, hasMore) = page(pointLogs.filter { it["user_id"] == u.id }.reversed(), p, 20)
            mapOf("data" to items, "page" to page, "has_more" to hasMore)
        }
        "redeem_card" -> redeemCard(p)
        "invite_info" -> {
            val u = auth(p)
            val invite = config["invite"] as Map<String, Any?>
            val mine = inviteLogs.filter { it["inviter_id"] == u.id }
            data(mapOf("enabled" to invite["enabled"], "invite_code" to u.inviteCode, "invite_url" to "$origin/invite?code=${u.inviteCode}",
                "register_reward" to invite["register_reward"], "rebate_percent" to invite["rebate_percent"],
                "invitee_count" to users.count { it.inviterId == u.id },
                "register_reward_total" to mine.filter { it["type"] == "register" }.sumOf { it["reward_points"] as Int },
                "rebate_total" to mine.filter { it["type"] == "rebate" }.sumOf { it["reward_points"] as Int }))
        }
        "invite_list" -> {
            val u = auth(p)
            val (items, page, hasMore) = page(users.filter { it.inviterId == u.id }.reversed(), p, 15)
            data(mapOf("items" to items.map { invitee ->
                val rebates = inviteLogs.filter { it["inviter_id"] == u.id && it["invitee_id"] == invitee.id && it["type"] == "rebate" }
                mapOf("id" to invitee.id, "username" to invitee.username, "email" to invitee.email, "created_at" to invitee.createdAt,
                    "rebate_count" to rebates.size, "rebate_total" to rebates.sumOf { it["reward_points"] as Int })
            }, "page" to page, "has_more" to hasMore))
        }
        "invite_logs" -> {
            val u = auth(p)
            val (items, page, hasMore) = page(inviteLogs.filter { it["inviter_id"] == u.id }.reversed(), p, 15)
            data(mapOf("items" to items, "page" to page, "has_more" to hasMore))
        }
        "ad_reward_intent" -> {
            val u = auth(p)
            p.required("placement_id")
            adIntents[p.required("trans_id")] = u.id
            mapOf()
        }
        "ad_reward_callback" -> adRewardCallback(p)
        "ad_reward_status" -> {
            val u = auth(p)
            val reward = adRewards[p.required("trans_id")]
            data(when {
                reward == null -> mapOf("status" to "pending", "points" to 0, "remaining_points" to u.points, "message" to "等待广告平台确认")
                reward["user_id"] != u.id -> mapOf("status" to "rejected", "points" to 0, "remaining_points" to u.points, "message" to "奖励不属于当前用户")
                else -> mapOf("status" to "credited", "points" to reward["points"], "remaining_points" to u.points, "message" to "奖励已到账")
            })
        }
        "plugin_settings" -> data(pluginSettings[plugin(p)["slug"]] ?: mapOf<String, Any?>())
        "plugin_api" -> pluginApi(p)
        "report_error" -> {
            p.required("error_message")
            reportedErrors += p.map
            mapOf()
        }
        else -> throw ApiError(404, if (action.isEmpty()) "缺少 action" else "未知接口：$action")
    }

    private fun data(value: Any?) = mapOf("data" to value)

    private fun register(p: Params): Map<String, Any?> {
        val email = p.required("email")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw ApiError(400, "邮箱格式不正确")
        val password = p.required("password")
        if (password.length < 6) throw ApiError(400, "密码至少 6 位")
        if (user(email) != null) throw ApiError(400, "该邮箱已注册")
        val inviteCode = p.str("invite_code")
        val inviter = if (inviteCode.isEmpty()) null else users.firstOrNull { it.inviteCode.equals(inviteCode, true) } ?: throw ApiError(400, "邀请码无效")
        val u = newUser(email, p.str("username").ifEmpty { email }, password, 0, inviter?.id)
        val registerPoints = (config["register_points"] as Long).toInt()
        if (registerPoints > 0) addPoints(u, registerPoints, "注册奖励")
        val invite = config["invite"] as Map<String, Any?>
        val reward = (invite["register_reward"] as Long).toInt()
        if (inviter != null && invite["enabled"] == true && reward > 0) {
            addPoints(inviter, reward, "邀请注册奖励")
            inviteLog(inviter, u, "register", 0, 0, reward)
            message(inviter, "邀请奖励", "好友 ${u.username} 通过你的邀请注册，获得 $reward 积分", "invite", "invite_register:${u.id}")
        }
        return data(session(u, newToken(u)))
    }

    private fun checkin(p: Params): Map<String, Any?> {
        val u = auth(p)
        val checkin = config["checkin"] as Map<String, Any?>
        if (checkin["enabled"] != true) throw ApiError(400, "签到功能未开启")
        if (u.checkinDate == LocalDate.now()) throw ApiError(400, "今天已经签到过了")
        val points = (checkin["points"] as Long).toInt()
        u.checkinDate = LocalDate.now()
        addPoints(u, points, "每日签到")
        message(u, "签到成功", "今日签到获得 $points 积分", "checkin", "checkin:${u.checkinDate}")
        return mapOf("message" to "签到成功，获得 $points 积分",
            "data" to mapOf("checked_in" to true, "awarded_points" to points, "remaining_points" to u.points))
    }

    private fun redeemCard(p: Params): Map<String, Any?> {
        val u = auth(p)
        if ((config["card"] as Map<String, Any?>)["enabled"] != true) throw ApiError(400, "卡密充值未开启")
        val code = p.str("code").uppercase().ifEmpty { throw ApiError(400, "请输入卡密") }
        val points = cards[code] ?: throw ApiError(400, "卡密不存在")
        if (code in usedCards) throw ApiError(400, "卡密已被使用")
        usedCards[code] = u.id
        addPoints(u, points, "卡密充值")
        message(u, "充值成功", "卡密充值获得 $points 积分", "card", "card:$code")
        val invite = config["invite"] as Map<String, Any?>
        val inviter = users.firstOrNull { it.id == u.inviterId }
        val rate = (invite["rebate_percent"] as Long).toInt()
        val rebate = points * rate / 100
        if (inviter != null && invite["enabled"] == true && rebate > 0) {
            addPoints(inviter, rebate, "邀请返积分")
            inviteLog(inviter, u, "rebate", points, rate, rebate)
            message(inviter, "返积分到账", "好友 ${u.username} 充值 $points 积分，返还你 $rebate 积分", "invite", "invite_rebate:$code")
        }
        return mapOf("message" to "充值成功", "data" to mapOf("points" to points, "remaining_points" to u.points))
    }

    /** The ad network's server-to-server reward callback (sent by the ad SDK stand-in). */
    private fun adRewardCallback(p: Params): Map<String, Any?> {
        val ad = config["ad"] as Map<String, Any?>
        if (ad["enabled"] != true) throw ApiError(400, "广告未开启")
        if (p.str("placement_id") != ad["reward_id"]) throw ApiError(400, "广告位不匹配")
        val transId = p.required("trans_id")
        val u = users.firstOrNull { it.id.toString() == p.str("user_id") } ?: throw ApiError(400, "用户不存在")
        if (transId in adRewards) return mapOf("message" to "已处理")
        val points = (ad["reward_points"] as Long).toInt()
        adRewards[transId] = mapOf("user_id" to u.id, "points" to points)
        addPoints(u, points, "观看广告奖励")
        message(u, "广告奖励", "观看广告获得 $points 积分", "ad", "ad:$transId")
        return mapOf()
    }

    private fun pluginApi(p: Params): Map<String, Any?> {
        val plugin = plugin(p)
        if (plugin["has_backend"] != 1L) throw ApiError(400, "该插件没有后端接口")
        val u = if (p.str("token").isNotEmpty()) auth(p) else null
        val params = p.map - setOf("action", "token", "slug", "endpoint")
        return data(when (p.required("endpoint")) {
            "echo" -> mapOf("slug" to plugin["slug"], "params" to params)
            "profile" -> (u ?: throw ApiError(401, "请先登录后再使用此功能")).let {
                mapOf("id" to it.id, "username" to it.username, "points" to it.points)
            }
            else -> throw ApiError(404, "插件接口不存在")
        })
    }

    private fun auth(p: Params): User {
        val token = p.str("token").ifEmpty { throw ApiError(401, "请先登录") }
        return users.firstOrNull { it.id == tokens[token] } ?: throw ApiError(401, "登录已失效，请重新登录")
    }

    private fun plugin(p: Params) = plugins.firstOrNull { it["slug"] == p.required("slug") } ?: throw ApiError(404, "插件不存在")

    private fun event(action: String, p: Params): Map<String, Any?> {
        events += p.map + ("action" to action)
        return mapOf()
    }

    private fun <T> page(list: List<T>, p: Params, defaultLimit: Int): Triple<List<T>, Int, Boolean> {
        val page = p.int("page", 1).coerceAtLeast(1)
        val limit = p.int("limit", defaultLimit).coerceIn(1, 100)
        val from = ((page - 1).toLong() * limit).coerceAtMost(list.size.toLong()).toInt()
        return Triple(list.subList(from, minOf(list.size, from + limit)), page, from + limit < list.size)
    }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun newUser(email: String, username: String, password: String, points: Int, inviterId: Long?): User {
        val id = users.size + 1L
        return User(id, email, username, password, points, "TB%04d".format(id), inviterId, now()).also { users += it }
    }

    private fun newToken(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }

    private fun session(u: User, token: String) =
        mapOf("id" to u.id, "username" to u.username, "email" to u.email, "points" to u.points, "token" to token)

    private fun addPoints(u: User, amount: Int, reason: String) {
        u.points += amount
        pointLogs += mapOf("id" to pointLogs.size + 1L, "user_id" to u.id, "amount" to amount, "reason" to reason, "created_at" to now())
    }

    private fun message(u: User, title: String, content: String, type: String, businessKey: String) {
        systemMessages += SystemMessage(systemMessages.size + 1L, u.id, title, content, type, businessKey, now())
    }

    private fun inviteLog(inviter: User, invitee: User, type: String, base: Int, rate: Int, reward: Int) {
        inviteLogs += mapOf("id" to inviteLogs.size + 1L, "inviter_id" to inviter.id, "invitee_id" to invitee.id, "type" to type,
            "invitee_name" to invitee.username, "base_points" to base, "rate" to rate, "reward_points" to reward, "created_at" to now())
    }

    /** Files with Range support: `Range: bytes=N-` / `bytes=N-M` is answered 206. */
    private fun serveFile(ex: HttpExchange) {
        val file = File(root, "target/stub-files/" + ex.requestURI.path.removePrefix("/files/"))
        if (!file.isFile || !file.canonicalPath.startsWith(File(root, "target/stub-files").canonicalPath) || file.extension != "apk") {
            send(ex, 404, "not found", "text/plain")
            return
        }
        val length = file.length()
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        if (range != null && start >= length) {
            ex.responseHeaders.set("Content-Range", "bytes */$length")
            ex.sendResponseHeaders(416, -1)
            return
        }
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes $start-$end/$length")
        val count = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (count == 0L) -1 else count)
        file.inputStream().use { input ->
            input.skip(start)
            ex.responseBody.use { out -> out.write(input.readNBytes(count.toInt())) }
        }
    }

    /** The page behind invite_url: registers with the invite code through the `register` action. */
    private fun invitePage(ex: HttpExchange) {
        val code = ex.requestURI.rawQuery?.substringAfter("code=", "")?.substringBefore("&").orEmpty()
            .let { URLDecoder.decode(it, "UTF-8") }.replace(Regex("[^A-Za-z0-9]"), "")
        send(ex, 200, """<!doctype html><meta charset="utf-8"><title>注册</title>
            <form onsubmit="fetch('/api.php?action=register',{method:'POST',body:JSON.stringify({email:email.value,password:password.value,invite_code:'$code'})}).then(r=>r.json()).then(j=>msg.textContent=j.message);return false">
            <p>邀请码 $code</p><input id="email" placeholder="邮箱"><input id="password" type="password" placeholder="密码"><button>注册</button><p id="msg"></p></form>""",
            "text/html; charset=utf-8")
    }

    companion object {
        /** Starts on 127.0.0.1:[port] (0 = a free port); [root] is the project directory (stubs/ and target/stub-files/). */
        fun start(port: Int = 0, root: File = File(".")): BackendStub = BackendStub(root, port)

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.firstOrNull()?.toInt() ?: 8080)
            println("backend stand-in: ${stub.url}")
            Thread.currentThread().join()
        }
    }
}
