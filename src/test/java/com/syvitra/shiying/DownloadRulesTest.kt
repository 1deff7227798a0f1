/*
 * Checks the download rules below the UI: Downloader.fetch against mock responses, Transfer.copy's
 * chunking and cancel, JobCleanup's rollback, and Saver's extension table. fetch and error call
 * Downloader.fetch with candidate paths on one host, no headers, the name "x", and a progress
 * callback that does nothing. The TestNet handler records every path it serves, so candidate order
 * and retries can be checked.
 */
package com.syvitra.shiying

import com.syvitra.shiying.DownloadTest.Companion.media
import com.syvitra.shiying.DownloadTest.Companion.mp4
import com.syvitra.shiying.DownloadTest.Companion.names
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun fetch(vararg p: String, video: Boolean = true) =
        Downloader.fetch(app, p.map { "https://cdn.test/$it" }, emptyMap(), video, "x") { _, _ -> }
    private fun error(vararg p: String, video: Boolean = true) =
        assertThrows(UserError::class.java) { fetch(*p, video = video) }.message

    @Test
    fun downloaderRejectsBadResponsesAndTriesTheNextCandidate() {
        // The flag is static and outlives a test, so it is reset before any fetch.
        Downloader.cancelRequested = false
        val hits = Collections.synchronizedList(ArrayList<String>())
        // Each listed path gives one kind of bad answer; any other path gets a valid MP4, sent
        // chunked so no length is declared.
        TestNet.install { r ->
            hits += r.path!!
            when (r.path) {
                "/404" -> MockResponse().setResponseCode(404)
                "/html" -> TestNet.html("x".repeat(30_000))
                "/small" -> media(mp4(19_999))
                "/jpeg" -> media(ByteArray(30_000))
                "/cut" -> media(mp4(200_000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                else -> MockResponse().setChunkedBody(Buffer().write(mp4(1_000)), 256)   // unknown length
            }
        }
        // With no candidates at all, video jobs and image jobs get different messages.
        assertEquals("没有找到可下载的视频地址", error())
        assertEquals("没有找到图片地址", error(video = false))
        assertEquals("服务器拒绝下载（HTTP 404）", error("404"))
        assertEquals("下载地址返回的不是媒体文件", error("html"))
        // 19,999 bytes with a declared length is rejected, yet the 1,000-byte chunked body below
        // is accepted, so the size check needs a known length.
        assertEquals("视频文件过小，可能已失效", error("small"))
        // 30,000 zero bytes served as video/mp4 pass the content type but lack the MP4 header
        // bytes.
        assertEquals("下载地址返回的不是 MP4 视频", error("jpeg"))
        hits.clear()
        // Each rejection moves on to the next candidate without a second attempt.
        val uri = fetch("404", "html", "small", "jpeg", "ok")
        assertEquals(listOf("/404", "/html", "/small", "/jpeg", "/ok"), hits)
        assertTrue(Saver.exists(app, uri))
        hits.clear()
        // A body cut short is a network error: tried twice, and the partial file is discarded.
        assertTrue(error("cut")!!.startsWith("网络错误"))
        assertEquals(listOf("/cut", "/cut"), hits)
        // Only the file from /ok remains in MediaStore; the cut body left none behind.
        assertEquals(listOf("x.mp4"), names())
    }

    @Test
    fun transferCopyWritesTheFirstChunkAndStopsOnCancel() {
        val out = ByteArrayOutputStream()
        val seen = ArrayList<Pair<Long, Long>>()
        val buf = "ab__".toByteArray()
        // buf already holds "ab" and the count is 2, so those bytes are written before the stream
        // is read; with total -1 (unknown), the last progress still reports 4 of 4.
        assertEquals(4L, Transfer.copy("cd".byteInputStream(), out, -1, { false }, buf, 2) { d, t -> seen += d to t })
        assertEquals("abcd", out.toString())
        assertEquals(4L to 4L, seen.last())
        // Cancel is seen between chunks and after the last one.
        for (at in listOf(4, 10)) {
            val o = ByteArrayOutputStream()
            assertThrows(Cancelled::class.java) { Transfer.copy(ByteArray(10).inputStream(), o, 10, { o.size() >= at }, ByteArray(4)) }
            assertEquals(at, o.size())
        }
    }

    @Test
    fun jobCleanupRollsBackEverythingNotForgotten() {
        // A cache directory with a file inside is registered whole, and deleteTemp removes it
        // together with its contents.
        val dir = File(app.cacheDir, "dl/k").apply { mkdirs(); File(this, "part").writeText("x") }
        val c = JobCleanup()
        c.addFile(dir)
        listOf("a", "b", "c").forEach(c::addUri)
        // Forgetting b means rollback will leave it alone.
        c.forgetUri("b")
        c.deleteTemp()
        assertFalse(dir.exists())
        assertEquals(listOf("a", "c"), c.uris())
        val deleted = ArrayList<String>()
        // A SecurityException on a does not stop the rollback of c, and afterwards no uris remain.
        c.rollback { deleted += it; if (it == "a") throw SecurityException() }
        assertEquals(listOf("a", "c"), deleted)
        assertEquals(emptyList<String>(), c.uris())
    }

    @Test
    fun saverPicksTheExtensionFromTheMimeType() {
        // Pairs of mime type and video flag. Unknown types fall back to mp4 for video and jpg for
        // images; image types also give mp4 when the flag is true. Matching ignores case
        // (image/HEIC), and image/x-png maps to png.
        val cases = listOf("video/webm" to true, "video/x-matroska" to true, "image/png" to true, null to true,
            "image/x-png" to false, "image/webp" to false, "image/HEIC" to false, "image/gif" to false, "text/plain" to false)
        assertEquals(listOf("webm", "mkv", "mp4", "mp4", "png", "webp", "heic", "gif", "jpg"), cases.map { Saver.extFor(it.first, it.second) })
    }
}
