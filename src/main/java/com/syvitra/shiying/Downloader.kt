/*
 * Downloads one media file by trying candidate URLs in order. It rejects HTTP errors, empty or
 * textual bodies, known-length videos under 20,000 bytes, and videos whose leading box type is not
 * a known MP4 box. The first acceptable body is written to a new entry from Saver, and the bytes
 * already read for checking are handed on to Transfer.copy. cancelNow may run on another thread
 * and shares currentCall and cancelRequested with fetch. Each rejection records a message in
 * lastError, which is thrown as UserError once every URL is used up.
 */
package com.syvitra.shiying

import android.content.Context
import android.net.Uri
import java.io.IOException
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Downloads media from a list of candidate URLs and saves it through [Saver].
 */
object Downloader {
    /**
     * Holds the request in flight so cancelNow can abort a blocking execute or read from another
     * thread; fetch sets it before executing and clears it in finally.
     */
    @Volatile private var currentCall: Call? = null
    /**
     * Checked before each attempt, after an IOException and, through a lambda, by Transfer.copy;
     * once true, fetch throws Cancelled.
     */
    @Volatile var cancelRequested = false

    fun cancelNow() {
        // The flag is set first, so a cancel that arrives while no call is in flight, for example
        // during the retry sleep, still stops the next attempt.
        cancelRequested = true
        runCatching { currentCall?.cancel() }
    }

    fun fetch(
        ctx: Context,
        urls: List<String>,
        headers: Map<String, String>,
        isVideo: Boolean,
        baseName: String,
        cleanup: JobCleanup? = null,
        onProgress: (Long, Long) -> Unit,
    ): Uri {
        if (urls.isEmpty()) {
            throw UserError(if (isVideo) "没有找到可下载的视频地址" else "没有找到图片地址")
        }
        // Stays as the message only if no URL gets far enough to record a reason, for example when
        // every URL fails to parse.
        var lastError = "下载失败"

        // Tries at most 8 URLs with up to 2 attempts each. Only an IOException leads to the second
        // attempt. A URL that OkHttp cannot take is passed over.
        for (url in urls.take(8)) {
            val httpUrl = url.toHttpUrlOrNull() ?: continue
            for (attempt in 0 until 2) {
                if (cancelRequested) throw Cancelled()
                val req = Request.Builder()
                    .url(httpUrl)
                    .header(
                        "User-Agent",
                        headers["User-Agent"]
                            ?: Net.UA_IPHONE
                    )
                    .header("Accept", "*/*")
                    .header("Accept-Language", "zh-CN,zh;q=0.9")
                // Apart from User-Agent, only Referer is taken from headers; other keys in the map
                // are not sent.
                headers["Referer"]?.let { req.header("Referer", it) }

                // Declared outside the try so each catch block can discard an entry that
                // Saver.open already created.
                var target: Saver.Target? = null
                try {
                    val call = Net.media.newCall(req.build())
                    currentCall = call
                    // use closes the response on every path; a null result means the response was
                    // rejected and lastError holds the reason.
                    val result: Uri? = call.execute().use { resp ->
                        if (!resp.isSuccessful) {
                            lastError = "服务器拒绝下载（HTTP ${resp.code}）"
                            null
                        } else {
                            val body = resp.body ?: run {
                                lastError = "服务器没有返回内容"; null
                            }
                            if (body == null) null else {
                                // Empty when the server sends no content type, which passes the
                                // text and JSON check below.
                                val ct = body.contentType()?.toString().orEmpty()
                                if (ct.contains("text/") || ct.contains("json")) {
                                    lastError = "下载地址返回的不是媒体文件"
                                    null
                                } else {
                                    val total = body.contentLength()
                                    // contentLength is -1 when unknown, so only a known small
                                    // video is rejected: 15,000 fails, while -1 and 20,000 pass.
                                    if (isVideo && total in 0..19_999) {
                                        lastError = "视频文件过小，可能已失效"
                                        null
                                    } else {
                                        val stream = body.byteStream()
                                        val buffer = ByteArray(1 shl 17)
                                        val first = stream.read(buffer)
                                        // read returns -1 at end of stream, so an empty body is
                                        // caught before any entry is created.
                                        if (first <= 0) {
                                            lastError = "下载内容为空"
                                            null
                                        } else if (isVideo && first >= 8) {
                                            // MP4 box type sits at bytes 4..7
                                            val box = String(buffer, 4, 4, Charsets.ISO_8859_1)
                                            // Each byte decodes to one char in ISO_8859_1, so a
                                            // body whose bytes 4..7 spell ftyp yields the string
                                            // ftyp and passes.
                                            if (box != "ftyp" && box != "moov" && box != "mdat" && box != "free" && box != "skip" &&
                                                box != "wide"
                                            ) {
                                                lastError = "下载地址返回的不是 MP4 视频"
                                                null
                                            } else {
                                                // isVideo is always true in this branch, so the MIME
                                                // type is always video/mp4.
                                                val mime = if (isVideo) "video/mp4" else ct
                                                val t = Saver.open(ctx, baseName, mime, isVideo)
                                                target = t
                                                // Registered as soon as it exists so an interrupted
                                                // job can remove it; forgetUri undoes this when
                                                // fetch discards the entry itself.
                                                cleanup?.addUri(t.uri.toString())
                                                val written = t.out.use { out ->
                                                    Transfer.copy(
                                                        stream, out, total,
                                                        { cancelRequested }, buffer, first, onProgress
                                                    )
                                                }
                                                // A mismatch such as 4,200,000 written of 5,000,000
                                                // goes to the IOException handler, which discards
                                                // the entry and retries.
                                                if (total > 0 && written != total) {
                                                    throw IOException("下载不完整（$written/$total）")
                                                }
                                                Saver.finish(ctx, t.uri)
                                                t.uri
                                            }
                                        } else {
                                            // Reached for images, which use the server's content
                                            // type, and for videos whose first read returned fewer
                                            // than 8 bytes, which skip the box check.
                                            val mime = if (isVideo) "video/mp4" else ct
                                            val t = Saver.open(ctx, baseName, mime, isVideo)
                                            target = t
                                            cleanup?.addUri(t.uri.toString())
                                            val written = t.out.use { out ->
                                                Transfer.copy(
                                                    stream, out, total,
                                                    { cancelRequested }, buffer, first, onProgress
                                                )
                                            }
                                            if (total > 0 && written != total) {
                                                throw IOException("下载不完整（$written/$total）")
                                            }
                                            Saver.finish(ctx, t.uri)
                                            t.uri
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (result != null) return result
                    // A non-network failure is not retried; move on to the next URL
                    break
                } catch (e: Cancelled) {
                    target?.let { Saver.discard(ctx, it.uri); cleanup?.forgetUri(it.uri.toString()) }
                    throw e
                } catch (e: IOException) {
                    target?.let { Saver.discard(ctx, it.uri); cleanup?.forgetUri(it.uri.toString()) }
                    // Cancelling the call usually surfaces here as an IOException, so the flag
                    // turns it back into Cancelled.
                    if (cancelRequested) throw Cancelled()
                    // Messages from this code that start with either prefix, such as the
                    // incomplete-download one, are kept; others are mapped by
                    // Extractor.netMessage.
                    lastError = e.message?.takeIf { it.startsWith("下载") || it.startsWith("无法") }
                        ?: Extractor.netMessage(e)
                    // Waits 800 ms after the first attempt and 1,600 ms after the second,
                    // including before moving on to the next URL.
                    Thread.sleep(800L * (attempt + 1))
                } catch (e: SecurityException) {
                    target?.let { Saver.discard(ctx, it.uri); cleanup?.forgetUri(it.uri.toString()) }
                    // A storage permission failure stops the whole download instead of trying
                    // further URLs.
                    throw UserError("没有存储权限，无法保存到相册")
                } finally {
                    currentCall = null
                }
            }
        }
        // Reached only after every tried URL was skipped or failed.
        throw UserError(lastError)
    }
}
