package com.webapp.toolbox

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.webapp.toolbox.data.ApiClient
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the download manager and every backend call rest on. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val data = Random(21).nextBytes(200_000)
    /** path, Range header, status answered */
    private val requests = CopyOnWriteArrayList<Triple<String, String?, Int>>()
    private val gates = listOf("/range/a.bin", "/norange/b.bin", "/flaky/c.bin", "/range/d.bin").associateWith { CountDownLatch(1) }

    /**
     * Serves [data]; /range/ honours Range, /flaky/ answers its first request 500. The first request of a
     * gated path waits for its gate: before the 500, or after 1 KB (one read) of the file. Other paths don't wait.
     */
    private fun serveFile(ex: HttpExchange) {
        val path = ex.requestURI.path
        val range = ex.requestHeaders.getFirst("Range")
        val first = requests.none { it.first == path }
        val start = if (path.startsWith("/range/") && range != null) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
        val status = if (path.startsWith("/flaky/") && first) 500 else if (start > 0) 206 else 200
        requests += Triple(path, range, status)
        val gate = gates[path]?.takeIf { first }
        if (status == 500) gate?.await(10, TimeUnit.SECONDS)
        if (status == 206) ex.responseHeaders.set("Content-Range", "bytes $start-${data.size - 1}/${data.size}")
        ex.sendResponseHeaders(status, if (status == 500) -1 else (data.size - start).toLong())
        if (status == 500) return
        try {
            ex.responseBody.use { out ->
                var at = start
                if (gate != null) {
                    out.write(data, 0, 1024); out.flush(); at = 1024
                    gate.await(10, TimeUnit.SECONDS)
                }
                while (at < data.size) {
                    val n = minOf(8192, data.size - at)
                    out.write(data, at, n); out.flush(); at += n
                }
            }
        } catch (_: IOException) {
            // the client went away (paused)
        }
    }

    private fun <T> withServer(handler: (HttpExchange) -> Unit, block: (String) -> T): T {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> handler(ex); ex.close() }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return try { block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }

    private fun DownloadManager.await(id: String, condition: (DownloadTask) -> Boolean): DownloadTask = runBlocking {
        withTimeout(15_000) { tasks.first { list -> list.any { it.id == id && condition(it) } } }.first { it.id == id }
    }

    /** The running download job of [id]: resume and retry start none while it has not ended. */
    private fun DownloadManager.job(id: String) =
        (DownloadManager::class.java.getDeclaredField("jobs").apply { isAccessible = true }.get(this) as Map<*, *>)[id] as Job

    private fun Job.end() = runBlocking { withTimeout(15_000) { join() } }

    /** Pauses [id] once its first bytes are in and returns when its download job has ended. */
    private fun DownloadManager.pauseMidFile(id: String, path: String) {
        await(id) { it.downloadedBytes > 0 }
        val job = job(id)
        pause(id)
        gates.getValue(path).countDown()
        job.end()
        assertEquals(DownloadStatus.PAUSED, find(id).status)
    }

    private fun DownloadManager.find(id: String) = tasks.value.first { it.id == id }

    @Test
    fun pauseResumesWithRangeRestartsOnPlain200AndRetryRecovers() = withServer(::serveFile) { base ->
        val manager = DownloadManager.get(ApplicationProvider.getApplicationContext<Context>())

        // A 206 answer to the Range request continues the .part file.
        val a = manager.add("$base/range/a.bin", "a.bin")!!
        manager.pauseMidFile(a.id, "/range/a.bin")
        val part = File(a.filePath + ".part").length()
        assertTrue("paused mid-file: $part", part in 1 until data.size)
        manager.resume(a.id)
        val doneA = manager.await(a.id) { it.status == DownloadStatus.COMPLETED }
        assertEquals(Triple("/range/a.bin", "bytes=$part-", 206), requests.last())
        assertEquals(data.size.toLong(), doneA.totalBytes)
        assertArrayEquals(data, File(a.filePath).readBytes())

        // A server that ignores Range answers 200 with the whole file: writing starts again from zero.
        val b = manager.add("$base/norange/b.bin", "b.bin")!!
        manager.pauseMidFile(b.id, "/norange/b.bin")
        manager.resume(b.id)
        manager.await(b.id) { it.status == DownloadStatus.COMPLETED }
        assertEquals(200, requests.last().third)
        assertTrue(requests.last().second!!.startsWith("bytes="))
        assertArrayEquals(data, File(b.filePath).readBytes())

        // A failed download (HTTP 500) is marked FAILED with the code; retry fetches it anew.
        val c = manager.add("$base/flaky/c.bin", "c.bin")!!
        val failing = manager.job(c.id)
        gates.getValue("/flaky/c.bin").countDown()
        assertEquals("下载失败：500", manager.await(c.id) { it.status == DownloadStatus.FAILED }.error)
        failing.end()
        manager.retry(c.id)
        manager.await(c.id) { it.status == DownloadStatus.COMPLETED }
        assertArrayEquals(data, File(c.filePath).readBytes())
    }

    @Test
    fun resumeWhileThePausedJobStillReadsKeepsOneWriter_sameNamesGetTheirOwnFiles() = withServer(::serveFile) { base ->
        val manager = DownloadManager.get(ApplicationProvider.getApplicationContext<Context>())

        // Paused and resumed at once while its job still reads: one job at a time writes, and the file ends whole.
        val d = manager.add("$base/range/d.bin", "d.bin")!!
        manager.await(d.id) { it.downloadedBytes > 0 }
        val job = manager.job(d.id)
        manager.pause(d.id)
        manager.resume(d.id)
        val resumed = manager.job(d.id)
        gates.getValue("/range/d.bin").countDown()
        job.end()
        resumed.end()
        manager.await(d.id) { it.status == DownloadStatus.COMPLETED }
        assertArrayEquals(data, File(d.filePath).readBytes())

        // Two downloads of one file name at once each get a file of their own.
        val same = listOf(1, 2).map { manager.add("$base/plain/e.bin?copy=$it", "e.bin")!! }
        assertNotEquals(same[0].filePath, same[1].filePath)
        same.forEach { assertArrayEquals(data, File(manager.await(it.id) { t -> t.status == DownloadStatus.COMPLETED }.filePath).readBytes()) }
    }

    @Test
    fun apiClientSurfacesEachKindOfFailureAsItsMessage() {
        var reply = 200 to ""
        withServer({ ex ->
            val body = reply.second.toByteArray()
            ex.sendResponseHeaders(reply.first, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }) { base ->
            val api = ApiClient("$base/api.php")
            fun login(code: Int, body: String) = runBlocking { reply = code to body; api.login("a@test.dev", "x") }
            listOf(
                login(200, "<html>502 Bad Gateway</html>") to "服务器响应格式错误",
                login(200, """{"success":false,"message":"密码错误"}""") to "密码错误"
            ).forEach { (result, message) ->
                assertNull(result.value)
                assertEquals(message, result.message)
            }
        }
    }
}
