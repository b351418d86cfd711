/*
 * Manages plugin packages for the app: it works out whether a plugin needs installing or updating,
 * resolves and downloads package files, checks them, launches installed plugins and removes them.
 * Suspending entry points move work onto the IO dispatcher. Launch and uninstall each hold the
 * plugin's mutex, so those two cannot run at once for the same key. Install state lives in a
 * private SharedPreferences file under slug-based keys and is compared with what PluginManager
 * reports. download streams a file to disk with a size cap and main-thread progress callbacks, and
 * verifyDownload checks the written file.
 */
package com.webapp.toolbox

import android.content.Context
import android.content.SharedPreferences
import com.garvidex.plugin.framework.PluginManager
import com.quararex.box.api.UserManager
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.PluginItem
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal object PluginRuntime {
    private const val PREFS_NAME = "plugin_runtime_state"
    /**
     * Hard cap of 256 MiB (268,435,456 bytes), checked against the announced length, while
     * streaming and again on the finished file.
     */
    private const val MAX_PLUGIN_BYTES = 256L * 1024 * 1024
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"

    private val initializationLock = Any()

    /**
     * Volatile so the unlocked fast-path check in initialize sees a write made inside the lock by
     * another thread.
     */
    @Volatile
    private var initialized = false

    /**
     * One mutex per package name, or per slug when the package name is blank, created on first use
     * and kept for the life of the process.
     */
    private val operationLocks = ConcurrentHashMap<String, Mutex>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    private val Byte.hexByte: CharSequence
        get() = "%02x".format(Locale.US, this)

    /**
     * Shared client: 15 s to connect, 30 s per read or write, the whole call capped at five
     * minutes, redirects followed; resolveDownloadUrl derives a client with shorter limits from
     * it.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .build()

    /**
     * Double-checked: the flag skips the lock once set, and the second check inside the lock stops
     * two threads that both passed the first check from initializing PluginManager twice.
     * PluginManager receives the application context and the root chosen by PluginStorage.root,
     * which may copy files as a side effect.
     */
    fun initialize(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext
        synchronized(initializationLock) {
            if (!initialized) {
                PluginManager.ensureInitialized(
                    context = appContext,
                    pluginRegistryRoot = PluginStorage.root(appContext),
                )
                initialized = true
            }
        }
    }

    /**
     * Sets the flag without calling PluginManager.ensureInitialized, so afterwards initialize does
     * nothing; PluginManager must already be set up by the caller.
     */
    fun markInitialized() {
        initialized = true
    }

    /**
     * Gathers local state for determinePluginRequirement: the effective installed version, whether
     * PluginManager has files for the package, and the stored package name and hash.
     */
    fun requirement(context: Context, plugin: PluginItem): PluginRequirement {
        initialize(context)
        val prefs = prefs(context)
        // A blank package name gives version 0, and a null version from PluginManager also becomes
        // 0.
        val installedVersion = if (plugin.packageName.isBlank()) {
            0
        } else {
            PluginManager.getInstalledVersionCode(context, plugin.packageName)
        } ?: 0
        // A stored release version takes precedence over the version reported by the framework
        val installedVersionCode = prefs.getInt(key(plugin, "release"), 0)
            .takeIf { it > 0 } ?: installedVersion
        val nativeInstalled = plugin.packageName.isNotBlank() &&
            PluginManager.hasInstalledFiles(plugin.packageName)
        return determinePluginRequirement(
            plugin = plugin,
            hasInstalledFiles = nativeInstalled,
            localPackage = prefs.getString(key(plugin, "package"), null),
            localReleaseVersion = installedVersionCode,
            localHash = prefs.getString(key(plugin, "hash"), "").orEmpty(),
        )
    }

    /**
     * Only checks for files; unlike requirement it ignores stored versions and hashes, so a plugin
     * can be installed yet not READY.
     */
    fun isInstalled(context: Context, plugin: PluginItem): Boolean {
        initialize(context)
        return plugin.packageName.isNotBlank() &&
            PluginManager.hasInstalledFiles(plugin.packageName)
    }

    suspend fun uninstall(context: Context, plugin: PluginItem): Result<Unit> =
        withContext(Dispatchers.IO) { uninstallPlugin(plugin, context) }

    suspend fun launchInstalled(context: Context, plugin: PluginItem): Result<Unit> =
        withContext(Dispatchers.IO) { launchInstalledPlugin(plugin, context) }

    suspend fun installAndLaunch(
        context: Context,
        plugin: PluginItem,
        config: AppConfig? = null,
        launchAfterInstall: Boolean = true,
        onProgress: (PluginTransferProgress) -> Unit = {}
    ): Result<Unit> = withContext(Dispatchers.IO) {
        installAndLaunchPlugin(plugin, context, launchAfterInstall, onProgress, config)
    }

    /**
     * Runs under the plugin's mutex: anything not READY is refused, the installed package is
     * loaded on IO and then started on the main thread. Failures are reported and returned as a
     * failed Result.
     */
    suspend fun launchInstalledPlugin(plugin: PluginItem, context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        operationLock(plugin).withLock {
            runCatching {
                initialize(context)
                val requirement = requirement(context, plugin)
                if (requirement.type != PluginRequirementType.READY) throw IOException("插件需要安装或更新")
                val loaded = PluginManager.loadInstalled(context, plugin.packageName)
                withContext(Dispatchers.Main) { PluginManager.startPlugin(loaded) }
            }.onFailure {
                // On the JVM the coroutine cancellation exception is this java.util.concurrent
                // type, so rethrowing it keeps cancellation working instead of turning it into a
                // failed Result.
                if (it is CancellationException) throw it
                reportError(context, plugin, it, "launchInstalled")
            }
        }
    }

    /**
     * Files are removed first and the four stored keys only afterwards, so when file removal fails
     * the stored install state is kept.
     */
    suspend fun uninstallPlugin(plugin: PluginItem, context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        operationLock(plugin).withLock {
            runCatching {
                initialize(context)
                if (plugin.packageName.isBlank()) throw IOException("插件包名为空")
                if (!PluginManager.uninstall(plugin.packageName)) throw IOException("无法删除本地插件文件")
                // commit rather than apply, so a failed write is seen synchronously and becomes an
                // error.
                val cleaned = prefs(context).edit()
                    .remove(key(plugin, "package"))
                    .remove(key(plugin, "version"))
                    .remove(key(plugin, "release"))
                    .remove(key(plugin, "hash"))
                    .commit()
                if (!cleaned) throw IOException("无法清理插件安装状态")
            }.onFailure {
                if (it is CancellationException) throw it
                reportError(context, plugin, it, "uninstall")
            }
        }
    }

    /**
     * Streams the response body straight into destination with a 64 KB buffer; a throw leaves
     * whatever was written in place for the caller to handle.
     */
    internal suspend fun download(
        resolvedDownload: ResolvedPluginDownload,
        plugin: PluginItem,
        destination: File,
        onProgress: (PluginTransferProgress) -> Unit
    ) {
        val request = Request.Builder()
            .url(resolvedDownload.url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
            .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("插件下载失败: ${response.code}")
            }
            val body = response.body ?: throw IOException("插件响应为空")
            // Total is the positive Content-Length; failing that, the plugin's declared fileSize,
            // but only when server metadata is trusted; otherwise 0, meaning unknown.
            val total = body.contentLength().takeIf { it > 0 }
                ?: if (resolvedDownload.verifyServerMetadata) plugin.fileSize.takeIf { it > 0 } ?: 0L else 0L
            // Rejects an oversized announced length before any bytes are written.
            if (total > MAX_PLUGIN_BYTES) throw IOException("插件文件超过 256 MB 限制")
            body.byteStream().use { input ->
                destination.outputStream().buffered().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        if (copied > MAX_PLUGIN_BYTES) throw IOException("插件文件超过 256 MB 限制")
                        // With a known size, progress is only reported when the percentage changes
                        val percent = if (total > 0) ((copied * 100L) / total).toInt() else 0
                        if (total <= 0 || percent != lastPercent) {
                            report(onProgress, PluginTransferProgress(PluginTransferStage.DOWNLOADING, copied, total))
                            lastPercent = percent
                        }
                    }
                }
            }
        }
    }

    /**
     * Size checks always run. Declared fileSize and fileHash are checked only when
     * verifyServerMetadata is true, each skipped when unset (size 0 or less, blank hash); the hash
     * comparison ignores case.
     */
    internal fun verifyDownload(
        plugin: PluginItem,
        file: File,
        verifyServerMetadata: Boolean
    ) {
        if (!file.isFile || file.length() <= 0) throw IOException("下载的插件文件为空")
        if (file.length() > MAX_PLUGIN_BYTES) throw IOException("插件文件超过 256 MB 限制")
        if (!verifyServerMetadata) return
        if (plugin.fileSize > 0 && file.length() != plugin.fileSize) {
            throw IOException("插件文件大小校验失败")
        }
        if (plugin.fileHash.isNotBlank() && !plugin.fileHash.equals(sha256(file), ignoreCase = true)) {
            throw IOException("插件文件完整性校验失败")
        }
    }

    /**
     * Hashes in 64 KB chunks and returns lowercase hex, two digits per byte, 64 characters in all.
     */
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    internal fun resolveDownloadUrl(plugin: PluginItem, config: AppConfig?): ResolvedPluginDownload {
        val directUrl = plugin.downloadUrl.trim().let {
            when {
                it.isBlank() -> throw IOException("插件没有下载地址")
                it.startsWith("http") -> it
                it.startsWith("/") -> "${apiOrigin()}$it"
                else -> "${apiOrigin()}/$it"
            }
        }
        // A value such as "httpfoo" passes the startsWith check above and is refused here.
        if (!directUrl.startsWith("http://", true) && !directUrl.startsWith("https://", true)) {
            throw IOException("插件下载地址协议不受支持")
        }
        // No resolver, or one that is not a valid http(s) URL, means the direct URL is used with
        // metadata checks on.
        val resolverUrl = config?.lzyResolverUrl?.trim().orEmpty().toHttpUrlOrNull()
            ?: return ResolvedPluginDownload(directUrl, verifyServerMetadata = true)

        val resolverEndpoint = resolverUrl.newBuilder()
            .setQueryParameter("action", "resolve_plugin_download")
            .setQueryParameter("slug", plugin.slug)
            .build()
        // Bounded to 5..600 seconds, default 30; for example, 60 gives connect 15, read 75 and
        // call 80 seconds.
        val timeout = (config?.lzyTimeoutSeconds?.coerceIn(5, 600) ?: 30)
        val resolverClient = client.newBuilder()
            .connectTimeout(minOf(15, timeout).toLong(), TimeUnit.SECONDS)
            .readTimeout((15 + timeout).toLong(), TimeUnit.SECONDS)
            .callTimeout((20 + timeout).toLong(), TimeUnit.SECONDS)
            .build()
        // Falls back to the direct URL on any resolver failure unless direct fallback is disabled
        return runCatching {
            val request = Request.Builder()
                .url(resolverEndpoint)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()
            resolverClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A non-JSON body throws here, and getOrElse below treats that like any network
                // failure.
                val json = JSONObject(body)
                val data = json.optJSONObject("data")
                val resolved = data?.optString("url").orEmpty().trim()
                // A relative url is resolved against the resolver endpoint; if that fails the raw
                // string is kept and must itself start with http.
                val absolute = resolverEndpoint.resolve(resolved)?.toString().orEmpty().ifBlank { resolved }
                if (response.isSuccessful && json.optBoolean("success") && resolved.isNotBlank() && absolute.startsWith("http")) {
                    val source = data?.optString("source").orEmpty()
                    ResolvedPluginDownload(
                        url = absolute,
                        verifyServerMetadata = source == "server" || source == "server_fallback"
                    )
                } else {
                    // A null or true lzyFallbackDirect allows fallback; only an explicit false
                    // turns the failure into an error.
                    if (config?.lzyFallbackDirect != false) {
                        ResolvedPluginDownload(directUrl, verifyServerMetadata = true)
                    } else {
                        throw IOException(json.optString("message", "蓝奏云解析失败"))
                    }
                }
            }
        }.getOrElse { error ->
            if (config?.lzyFallbackDirect != false) {
                ResolvedPluginDownload(directUrl, verifyServerMetadata = true)
            } else {
                throw IOException(error.message ?: "蓝奏云解析失败")
            }
        }
    }

    /**
     * Switches to the main dispatcher and waits for the callback, so callers may touch UI directly
     * while the download loop pauses.
     */
    internal suspend fun report(
        callback: (PluginTransferProgress) -> Unit,
        progress: PluginTransferProgress
    ) {
        withContext(Dispatchers.Main) {
            callback(progress)
        }
    }

    internal fun reportError(
        context: Context,
        plugin: PluginItem,
        error: Throwable,
        stage: String
    ) {
        // The component becomes plugin.runtime.<stage>, and a blank package name is sent as null.
        ErrorReporter.report(
            context = context,
            throwable = error,
            component = "plugin.runtime.$stage",
            pluginPackage = plugin.packageName.ifBlank { null },
            extra = mapOf(
                "plugin_id" to plugin.id,
                "plugin_slug" to plugin.slug,
                "plugin_name" to plugin.name,
                "plugin_version" to plugin.version,
                "plugin_release_version" to plugin.releaseVersion,
                "stage" to stage
            )
        )
    }

    // Relative plugin download URLs live on the backend's host (scheme, host and port of the API base).
    private fun apiOrigin(): String = URL(URL(UserManager.getApiBaseUrl()), "/").toString().trimEnd('/')

    internal fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * State keys are "<slug>.<suffix>", so stored state follows the slug, while operationLock
     * prefers the package name.
     */
    internal fun key(plugin: PluginItem, suffix: String): String {
        return "${plugin.slug}.$suffix"
    }

    internal fun operationLock(plugin: PluginItem): Mutex {
        val key = plugin.packageName.ifBlank { plugin.slug }
        // Concurrent getOrPut returns whichever mutex was stored first, so every caller with the
        // same key shares one instance.
        return operationLocks.getOrPut(key) { Mutex() }
    }

    private fun <T> operationResult(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
