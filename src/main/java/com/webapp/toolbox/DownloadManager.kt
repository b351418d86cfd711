/*
 * Keeps a list of HTTP download tasks, saves it as JSON in SharedPreferences and publishes it
 * through a StateFlow, with one shared instance returned by get. add creates a PAUSED task and
 * hands it to resume, which marks it DOWNLOADING and launches download on the IO dispatcher.
 * download streams the body into a .part file, continues from that file's length with a Range
 * header, and renames it to the final path when the stream ends. pause, cancel and delete add the
 * id to flag sets that copyStream checks before each read, and every state change goes through
 * update, which rewrites the stored list.
 */
package com.webapp.toolbox

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment

import androidx.core.content.FileProvider

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class DownloadManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Declared before _tasks so it is already set when loadTasks runs during field initialization.
     */
    private val prefs = appContext.getSharedPreferences("toolbox_downloads", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Holds at most one coroutine per task id; resume and the end of download are the places that
     * fill it.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Ids in these two sets stop copyStream before its next read, and download treats the
     * resulting stop as expected, not as a failure.
     */
    private val pauseRequests = ConcurrentHashMap.newKeySet<String>()
    private val cancelRequests = ConcurrentHashMap.newKeySet<String>()
    private val _tasks = MutableStateFlow(loadTasks())
    val tasks: StateFlow<List<DownloadTask>> = _tasks.asStateFlow()

    init {
        // Downloads that were running when the app was closed are restored as paused
        _tasks.value = _tasks.value.map {
            if (it.status == DownloadStatus.DOWNLOADING) it.copy(status = DownloadStatus.PAUSED, error = "应用已关闭")
            else it
        }
        // Writes the restored PAUSED statuses back, so the stored list matches memory from the
        // start.
        persist()
    }

    @Synchronized
    fun add(url: String, requestedName: String? = null, headers: Map<String, String> = emptyMap()): DownloadTask? {
        val cleanUrl = url.trim()
        if (!cleanUrl.startsWith("http://", ignoreCase = true) && !cleanUrl.startsWith("https://", ignoreCase = true)) return null
        val fileName = sanitizeFileName(requestedName?.trim()?.takeIf { it.isNotBlank() } ?: deriveFileName(cleanUrl))
        val existing = _tasks.value.firstOrNull { it.url == cleanUrl && it.status != DownloadStatus.CANCELED }
        if (existing != null) return existing
        val file = destinationFile(fileName)
        val task = DownloadTask(
            id = UUID.randomUUID().toString(),
            url = cleanUrl,
            fileName = fileName,
            filePath = file.absolutePath,
            status = DownloadStatus.PAUSED,
            headers = headers.filterKeys { it.isNotBlank() }
        )
        update(task)
        resume(task.id)
        return task
    }

    @Synchronized
    fun pause(id: String) {
        val task = find(id) ?: return
        if (task.status != DownloadStatus.DOWNLOADING) return
        pauseRequests.add(id)
        update(task.copy(status = DownloadStatus.PAUSED, error = null, updatedAt = System.currentTimeMillis()))
        jobs[id]?.cancel()
    }

    @Synchronized
    fun resume(id: String) {
        val task = find(id) ?: return
        if (task.status == DownloadStatus.COMPLETED) return
        pauseRequests.remove(id)
        cancelRequests.remove(id)
        update(task.copy(status = DownloadStatus.DOWNLOADING, error = null, updatedAt = System.currentTimeMillis()))
        // A second job is never started while one is active, so two coroutines never append to the
        // same .part file; a job that stops for a pause this call withdrew starts again as it ends.
        if (jobs[id]?.isCompleted != false) {
            jobs[id] = scope.launch { download(id) }
        }
    }

    /**
     * Failed tasks restart the same way as paused ones, appending to whatever the .part file
     * already holds.
     */
    fun retry(id: String) = resume(id)

    @Synchronized
    fun cancel(id: String) {
        val task = find(id) ?: return
        cancelRequests.add(id)
        pauseRequests.remove(id)
        jobs[id]?.cancel()
        update(task.copy(status = DownloadStatus.CANCELED, error = null, updatedAt = System.currentTimeMillis()))
    }

    @Synchronized
    fun delete(ids: Set<String>) {
        ids.forEach { id ->
            val task = find(id) ?: return@forEach
            cancelRequests.add(id)
            jobs[id]?.cancel()
            runCatching { File(task.filePath).delete() }
            runCatching { File("${task.filePath}.part").delete() }
        }
        _tasks.value = _tasks.value.filterNot { it.id in ids }
        persist()
    }

    fun destinationDirectory(): File =
        File(Environment.getExternalStorageDirectory(), appContext.getString(R.string.app_name)).resolve("download")

    /**
     * Any failure, such as a missing file, FileProvider.getUriForFile rejecting a path it does not
     * cover, or no activity to start, comes back as a failed Result. The MIME type is guessed from
     * the file name and falls back to application/octet-stream.
     */
    fun open(context: Context, task: DownloadTask): Result<Unit> = runCatching {
        val file = File(task.filePath)
        if (!file.isFile) throw IOException("文件不存在")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val mime = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "打开文件"))
    }

    private suspend fun download(id: String) {
        val task = find(id) ?: return
        val part = File("${task.filePath}.part")
        runCatching {
            destinationDirectory().mkdirs()
            // File.length returns 0 when the .part file does not exist, so a fresh download sends
            // no Range header.
            val offset = part.length().coerceAtLeast(0)
            val request = Request.Builder().url(task.url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "*/*")
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .header("Accept-Encoding", "identity")
                .apply {
                    task.headers.forEach { (name, value) ->
                        if (name.isNotBlank() && value.isNotBlank()) header(name, value)
                    }
                    // Requests only the missing tail; for example, with 1,000 bytes already saved
                    // it asks for "bytes=1000-".
                    if (offset > 0) header("Range", "bytes=$offset-")
                }
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 206) throw IOException("下载失败：${response.code}")
                // A server that ignores Range answers 200, so the old partial data is discarded
                // and the file is opened without append.
                val resumed = offset > 0 && response.code == 206
                if (!resumed && part.exists()) part.delete()
                val body = response.body ?: throw IOException("下载内容为空")
                val contentLength = body.contentLength()
                // On a resumed 206 with Content-Length 4,000 after 1,000 saved bytes, total is
                // 5,000. An unknown length (-1) gives 0, meaning the total is not known.
                val total = if (contentLength > 0) contentLength + (if (resumed) offset else 0L) else 0L
                var downloaded = if (resumed) offset else 0L
                body.byteStream().use { input ->
                    BufferedOutputStream(FileOutputStream(part, resumed), 8192).use { output ->
                        downloaded = copyStream(id, input, output, downloaded, total)
                    }
                }
                // A pause or cancel that arrives after the last read leaves the bytes in the .part
                // file without renaming it or marking the task completed.
                if (id in cancelRequests || id in pauseRequests) return
                // renameTo reports failure by returning false, which is turned into an exception
                // so the task is marked FAILED.
                if (!part.renameTo(File(task.filePath))) throw IOException("无法保存下载文件")
                update(task.copy(
                    downloadedBytes = downloaded,
                    totalBytes = total,
                    status = DownloadStatus.COMPLETED,
                    error = null,
                    updatedAt = System.currentTimeMillis()
                ))
            }
        }.onFailure { error ->
            // Only pause, cancel and delete stop a copy, and a pause withdrawn since is no failure.
            if (error is CancellationException) return@onFailure
            if (id !in cancelRequests && id !in pauseRequests) {
                // The task is looked up again because its stored copy may hold newer progress than
                // the one read at the start.
                find(id)?.let { update(it.copy(status = DownloadStatus.FAILED, error = error.message ?: "下载失败", updatedAt = System.currentTimeMillis())) }
            }
        }
        synchronized(this) {
            jobs.remove(id)
            // Still DOWNLOADING here means resume came while this job was stopping for a pause.
            if (find(id)?.status == DownloadStatus.DOWNLOADING) jobs[id] = scope.launch { download(id) }
        }
    }

    /**
     * Returns the running byte count, including the initial offset. Flags are checked only before
     * each read, so a read that blocks delays the stop until it returns or hits the client's read
     * timeout. The thrown CancellationException is the same type coroutine cancellation uses, so
     * download ignores both alike.
     */
    private fun copyStream(id: String, input: InputStream, output: OutputStream, initial: Long, total: Long): Long {
        val buffer = ByteArray(64 * 1024)
        var downloaded = initial
        var lastSaved = 0L
        while (true) {
            if (id in pauseRequests || id in cancelRequests) throw CancellationException()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            downloaded += read
            val now = System.currentTimeMillis()
            // Every update rewrites the whole list to preferences, so progress is published at
            // most every 150 ms. lastSaved starts at 0, so the first chunk always publishes.
            // The flag check and the update hold the lock that pause and cancel take, so neither
            // status is overwritten.
            if (now - lastSaved >= 150) {
                synchronized(this) {
                    if (id !in pauseRequests && id !in cancelRequests) find(id)?.let {
                        update(it.copy(downloadedBytes = downloaded, totalBytes = total, status = DownloadStatus.DOWNLOADING, error = null, updatedAt = now))
                    }
                }
                lastSaved = now
            }
        }
        output.flush()
        return downloaded
    }

    /**
     * Reads the current snapshot without the lock; callers that must not race with pause or cancel
     * wrap it in synchronized themselves.
     */
    private fun find(id: String): DownloadTask? = _tasks.value.firstOrNull { it.id == id }

    @Synchronized
    private fun update(task: DownloadTask) {
        // Replaces by id and keeps the list newest first by createdAt; every change is persisted.
        // Synchronized, so concurrent updates from download threads and the UI are not lost.
        _tasks.value = (_tasks.value.filterNot { it.id == task.id } + task).sortedByDescending { it.createdAt }
        persist()
    }

    private fun destinationFile(name: String): File {
        val directory = destinationDirectory().apply { mkdirs() }
        var target = File(directory, name)
        var index = 1
        // "a.tar.gz" becomes "a.tar (1).gz", then "a.tar (2).gz". A leading dot is not an
        // extension, so ".cfg" becomes ".cfg (1)". A path that a task holds is taken too.
        while (target.exists() || _tasks.value.any { it.filePath == target.absolutePath }) {
            val dot = name.lastIndexOf('.')
            val base = if (dot > 0) name.substring(0, dot) else name
            val ext = if (dot > 0) name.substring(dot) else ""
            target = File(directory, "$base ($index)$ext")
            index++
        }
        return target
    }

    private fun deriveFileName(url: String): String {
        val path = runCatching { Uri.parse(url).lastPathSegment.orEmpty() }.getOrDefault("")
        return sanitizeFileName(path.substringAfterLast('/').ifBlank { "download-${System.currentTimeMillis()}" })
    }

    private fun sanitizeFileName(raw: String): String {
        // Replaces each of \ / : * ? " < > | with an underscore, so "a:b?.txt" becomes "a_b_.txt".
        // The result is cut to 120 characters, which can drop the end of a long name, extension
        // included.
        val clean = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return clean.ifBlank { "download-${System.currentTimeMillis()}" }.take(120)
    }

    /**
     * Any malformed stored JSON yields an empty list. Missing fields take the opt* defaults (empty
     * strings, 0), an unknown status becomes PAUSED, and an unreadable header map affects only its
     * own task.
     */
    private fun loadTasks(): List<DownloadTask> = runCatching {
        val array = JSONArray(prefs.getString("tasks", "[]"))
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val taskHeaders = runCatching {
                    val headers = item.optJSONObject("headers") ?: JSONObject()
                    buildMap<String, String> {
                        headers.keys().forEach { key -> put(key, headers.optString(key)) }
                    }
                }.getOrDefault(emptyMap())
                add(
                    DownloadTask(
                    id = item.optString("id"),
                    url = item.optString("url"),
                    fileName = item.optString("fileName"),
                    filePath = item.optString("filePath"),
                    downloadedBytes = item.optLong("downloadedBytes"),
                    totalBytes = item.optLong("totalBytes"),
                    status = runCatching { DownloadStatus.valueOf(item.optString("status")) }.getOrDefault(DownloadStatus.PAUSED),
                    error = item.optString("error").takeIf(String::isNotBlank),
                    createdAt = item.optLong("createdAt"),
                    updatedAt = item.optLong("updatedAt"),
                    headers = taskHeaders
                    )
                )
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Writes the whole list on every call, which is why copyStream throttles progress updates.
     * apply() stores asynchronously without reporting errors.
     */
    private fun persist() {
        val array = JSONArray()
        _tasks.value.forEach { task ->
            array.put(JSONObject().apply {
                put("id", task.id)
                put("url", task.url)
                put("fileName", task.fileName)
                put("filePath", task.filePath)
                put("downloadedBytes", task.downloadedBytes)
                put("totalBytes", task.totalBytes)
                put("status", task.status.name)
                // A null error is stored as an empty string, and loadTasks turns blank back into
                // null.
                put("error", task.error.orEmpty())
                put("createdAt", task.createdAt)
                put("updatedAt", task.updatedAt)
                put("headers", JSONObject(task.headers))
            })
        }
        prefs.edit().putString("tasks", array.toString()).apply()
    }

    companion object {
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"

        @Volatile private var instance: DownloadManager? = null
        fun get(context: Context): DownloadManager = instance ?: synchronized(this) {
            instance ?: DownloadManager(context).also { instance = it }
        }
    }
}
