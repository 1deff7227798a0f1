/*
 * Wraps youtubedl-android and its FFmpeg in a single object that is set up once on a background
 * thread and then used to read a post's metadata and download it. Every public operation that runs
 * yt-dlp first blocks in awaitReady until setup has finished or failed. info stores yt-dlp's JSON
 * in a cache file and passes that path inside the returned Post, and download hands the file back
 * to yt-dlp, then filters the output directory for finished files. Option lists from YtdlpSupport
 * go through req, and the caller's procId lets cancel stop a running process.
 */
package com.syvitra.shiying

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.YoutubeDLResponse
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 基于 youtubedl-android 的解析/下载引擎。 */
object Engine {
    /**
     * Count of one, released in the finally block so that waiters wake up even when setup throws.
     */
    private val ready = CountDownLatch(1)

    @Volatile private var initError: String? = null
    /**
     * Set on the first call so later calls return without starting another setup thread.
     */
    @Volatile private var started = false

    fun getInitError(): String? = initError

    fun initAsync(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        Thread({
            try {
                YoutubeDL.getInstance().init(app)
                FFmpeg.getInstance().init(app)
            } catch (t: Throwable) {
                // Messages are cut to 80 characters, and the class name is used when the throwable
                // has no message.
                initError = "解析引擎初始化失败：" + (t.message?.take(80) ?: t.javaClass.simpleName)
            } finally {
                ready.countDown()
            }
            // Runs after the latch is released, so waiting callers are not held up by the update,
            // and runCatching discards any error. The timestamp is written before updating, so a
            // failed update is also not retried for three days.
            if (initError == null) {
                runCatching {
                    val last = Kv.get(app, KV_AUTO_UPDATE)?.toLongOrNull() ?: 0L
                    if (System.currentTimeMillis() - last > AUTO_UPDATE_EVERY_MS) {
                        Kv.set(app, KV_AUTO_UPDATE, System.currentTimeMillis().toString())
                        YoutubeDL.getInstance().updateYoutubeDL(app, YoutubeDL.UpdateChannel.STABLE)
                    }
                }
            }
        }, "engine-init").start()
    }

    fun awaitReady(log: (String) -> Unit) {
        // A count above zero means setup is still running.
        if (ready.count > 0) log("正在准备解析引擎（首次启动需要几秒）…")
        if (!ready.await(90, TimeUnit.SECONDS)) throw UserError("解析引擎准备超时，请重启拾影")
        // A failed setup is rethrown as a UserError on every later call, not only on the first.
        initError?.let { throw UserError(it) }
    }

    /**
     * Prefers versionName and falls back to version. A null result or any exception gives "内置版本".
     */
    fun version(ctx: Context): String =
        runCatching { YoutubeDL.getInstance().versionName(ctx) ?: YoutubeDL.getInstance().version(ctx) }
            .getOrNull() ?: "内置版本"

    fun quality(ctx: Context): String = Kv.get(ctx, "quality") ?: "1080"
    fun setQuality(ctx: Context, q: String) = Kv.set(ctx, "quality", q)

    fun update(ctx: Context): String {
        awaitReady {}
        return try {
            val status = YoutubeDL.getInstance().updateYoutubeDL(ctx.applicationContext, YoutubeDL.UpdateChannel.STABLE)
            Kv.set(ctx, KV_AUTO_UPDATE, System.currentTimeMillis().toString())
            if (status == YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE) "解析引擎已是最新（${version(ctx)}）"
            else "解析引擎已更新到 ${version(ctx)}"
        } catch (t: Throwable) {
            // The cause (its class and message) is used only for matching. The fallback text shows
            // t.message or the class name.
            val raw = t.cause?.toString() ?: t.message ?: t.javaClass.simpleName
            // Lowercased so matching ignores case. For example, "java.net.UnknownHostException"
            // matches "unknownhost" and gives the network message.
            val msg = raw.lowercase()
            "更新失败：" + when {
                "resolve" in msg || "unknownhost" in msg -> "无法连接 GitHub（无网络或被拦截，国内通常需要开启 VPN）"
                "timeout" in msg || "timed out" in msg -> "连接 GitHub 超时（国内通常需要开启 VPN）"
                "ssl" in msg || "reset" in msg -> "连接 GitHub 被拦截（国内通常需要开启 VPN）"
                "403" in msg || "rate" in msg -> "GitHub 暂时限制了请求，请过一会儿再试"
                else -> (t.message ?: t.javaClass.simpleName).take(80)
            }
        }
    }

    private fun proxyArgs(): List<String> {
        // The https properties take precedence over the http ones. With no host set, no proxy
        // option is added, and a missing port defaults to 8080.
        val host = System.getProperty("https.proxyHost") ?: System.getProperty("http.proxyHost") ?: return emptyList()
        val port = System.getProperty("https.proxyPort") ?: System.getProperty("http.proxyPort") ?: "8080"
        return listOf("--proxy", "http://$host:$port")
    }

    private fun req(url: String?, opts: List<String>): YoutubeDLRequest {
        val args = opts + proxyArgs()
        val r = YoutubeDLRequest(if (url != null) listOf(url) else emptyList())
        var i = 0
        while (i < args.size) {
            val a = args[i]
            val v = args.getOrNull(i + 1)
            // Pairs a flag with the next item only for the flags listed in takesValue. For
            // example, ["-f", "best", "--no-part"] becomes addOption("-f", "best") and then
            // addOption("--no-part"). An item starting with "--" is never taken as a value.
            if (v != null && !v.startsWith("--") && a.startsWith("-") && takesValue(a)) {
                r.addOption(a, v); i += 2
            } else {
                r.addOption(a); i++
            }
        }
        return r
    }

    private fun takesValue(a: String) =
        a in setOf("-f", "-S", "-o", "--playlist-items", "--socket-timeout", "--retries",
            "--extractor-retries", "--cookies", "--load-info-json", "--merge-output-format",
            "--concurrent-fragments", "--proxy")

    fun info(ctx: Context, url: String, platform: Platform, procId: String, log: (String) -> Unit): Post {
        awaitReady(log)
        log("正在用解析引擎读取${if (platform != Platform.OTHER) platform.label else ""}作品…")
        val cookies = Cookies.export(ctx, platform)
        val opts = YtdlpSupport.infoOptions(platform, quality(ctx), cookies?.absolutePath)
        // procId is passed so that cancel can destroy this exact process.
        val resp: YoutubeDLResponse = try {
            YoutubeDL.getInstance().execute(req(url, opts), procId, false)
        } catch (e: YoutubeDL.CanceledException) {
            throw Cancelled()
        } catch (e: YoutubeDLException) {
            throw UserError(YtdlpSupport.errorMessage(e.message ?: "", platform))
        }
        val json = resp.out
        // An empty stdout is reported using stderr.
        if (json.isNullOrBlank()) throw UserError(YtdlpSupport.errorMessage(resp.err, platform))
        // 缓存 info json 供下载使用，并清理超过一天的旧缓存
        val dir = File(ctx.cacheDir, "info").apply { mkdirs() }
        // 86,400,000 ms is one day. Older cached JSON is deleted before the new file is written.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000 }?.forEach { it.delete() }
        // Adding nanoTime gives each parse of the same URL its own file. The name is 16 hex
        // characters, which is 8 bytes of SHA-1.
        val f = File(dir, sha1(url + System.nanoTime()) + ".json")
        f.writeText(json)
        return YtdlpSupport.parseInfo(json, platform, url, f.absolutePath)
    }

    /** 下载作品到 outDir，返回得到的最终文件（排除未完成、分离流、临时文件和 json）。 */
    fun download(
        ctx: Context, post: Post, outDir: File, procId: String,
        progress: (Float, String) -> Unit,
    ): List<File> {
        awaitReady {}
        // Fails if the path is missing or the file is gone, for example after the one-day cleanup
        // in info.
        val info = post.infoJson?.let { File(it) }?.takeIf { it.exists() }
            ?: throw UserError("作品信息已过期，请重新解析")
        val cookies = Cookies.export(ctx, post.platform)
        val opts = YtdlpSupport.downloadOptions(
            post.platform, quality(ctx), cookies?.absolutePath, info.absolutePath, outDir.absolutePath
        )
        try {
            YoutubeDL.getInstance().execute(req(null, opts), procId, false) { f, _, line ->
                progress(f, line)
            }
        } catch (e: YoutubeDL.CanceledException) {
            throw Cancelled()
        } catch (e: YoutubeDLException) {
            // A failure while Downloader.cancelRequested is set is reported as a cancellation, not
            // as an error.
            if (Downloader.cancelRequested) throw Cancelled()
            throw UserError(YtdlpSupport.errorMessage(e.message ?: "", post.platform).replace("解析失败", "下载失败"))
        }
        // Matches format-specific split streams such as "clip.f137.mp4", which are left out of the
        // result.
        val split = Regex("""\.f\d+\.""")
        val files = outDir.listFiles()
            ?.filter { f ->
                f.isFile && f.length() > 0 &&
                !f.name.endsWith(".part") && !f.name.endsWith(".ytdl") &&
                !f.name.endsWith(".json") && ".temp." !in f.name && !split.containsMatchIn(f.name)
            }
            ?.sortedBy { it.name }
            ?: emptyList()
        if (files.isEmpty()) throw UserError("下载失败：没有得到视频文件")
        return files
    }

    fun cancel(procId: String) {
        // Errors are ignored, for example when procId is no longer running.
        runCatching { YoutubeDL.getInstance().destroyProcessById(procId) }
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)

    private const val KV_AUTO_UPDATE = "engine_auto_update_at"
    /**
     * Three days, which is 259,200,000 ms.
     */
    private const val AUTO_UPDATE_EVERY_MS = 3L * 24 * 60 * 60 * 1000
}
