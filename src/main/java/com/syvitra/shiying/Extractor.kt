/*
 * Turns pasted share text into a download route: Douyin and Kuaishou go to built-in parsing,
 * Xiaohongshu goes to built-in parsing unless the page has no note data, and everything else
 * becomes a normalized URL for yt-dlp. For Douyin, route calls resolve to get a Target and then
 * fromSharePage to read the share page. Both methods retry network failures with growing sleeps,
 * and both use getText or the no-redirect client. netMessage turns the last network exception into
 * the user-facing text. User-facing failures are raised as UserError, and Douyin share pages that
 * yield no post raise NeedFallback.
 */
package com.syvitra.shiying

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.Request

object Extractor {
    /**
     * The iPhone agent is the default for Douyin short links and share pages, while the desktop
     * agent is used only when expanding short links bound for yt-dlp.
     */
    private const val UA_IPHONE =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 " +
        "(KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1"
    private const val UA_DESKTOP =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/130.0.0.0 Safari/537.36"

    /** 抖音作品 id，以及它是否可能是图文。 */
    data class Target(val id: String, val likelyImages: Boolean)

    /**
     * 主入口。返回以下之一：
     * - [Route.Native]：抖音、快手、小红书，用内置解析拿到 [Post]；
     * - [Route.Ytdlp]：其它平台（以及小红书页面没有数据时），把归一化的 URL 交给 yt-dlp 下载。
     */
    sealed class Route {
        class Native(val post: Post) : Route()
        class Ytdlp(val url: String, val platform: Platform) : Route()
    }

    /**
     * Douyin, Kuaishou and Xiaohongshu return before any short-link handling. Only other platforms
     * reach the expansion and the b23.tv check.
     */
    @Throws(PostUnavailable::class, UserError::class)
    fun route(text: String, log: (String) -> Unit = {}): Route {
        val platform = Links.detect(text)
            ?: throw UserError("没有找到链接。请在 App 里点「分享 → 复制链接」，再粘贴到这里")

        // Douyin errors from resolve or fromSharePage, including NeedFallback, propagate to the
        // caller.
        if (platform == Platform.DOUYIN) {
            return Route.Native(fromSharePage(resolve(text, log), log))
        }

        // 快手、小红书走内置解析
        when (platform) {
            Platform.KUAISHOU -> return Route.Native(Kuaishou.parse(text, log))
            Platform.XIAOHONGSHU -> {
                return try {
                    Route.Native(Xhs.parse(text, log))
                } catch (e: Xhs.XhsNoData) {
                    // 页面里没有笔记数据时改交给 yt-dlp
                    log("页面没有笔记数据，改用解析引擎…")
                    Route.Ytdlp(e.url, platform)
                }
            }
            else -> Unit
        }

        // 先从分享文本里抽出纯链接
        var url = Links.findUrl(text)!!

        // Resolve.follow stops at the first URL whose platform is known and that no longer needs
        // expanding.
        if (YtdlpSupport.needsExpand(url)) {
            log("正在解析短链接…")
            url = Resolve.follow(url, UA_DESKTOP) {
                Platform.ofUrl(it) != Platform.OTHER && !YtdlpSupport.needsExpand(it)
            }
        }
        // 展开后仍停在 b23.tv 或跳到 404 页，说明短链已失效
        if (url.contains(Regex("b23\\.tv/.+")) || url.contains("bilibili.com/404")) {
            throw UserError("B站短链接已失效（b23.tv 短链一般一年后过期），请重新复制分享链接")
        }
        // If the expanded URL maps to OTHER, the platform detected from the original text is kept.
        val p = Platform.ofUrl(url).let { if (it != Platform.OTHER) it else platform }
        return Route.Ytdlp(YtdlpSupport.normalizeUrl(url), p)
    }

    /** 从抖音分享文本解析出作品 id；短链需要联网跟随重定向。 */
    fun resolve(text: String, log: (String) -> Unit = {}): Target {
        // A bare id in the text wins without any network access and is assumed not to be images.
        Links.bareId(text)?.let { return Target(it, likelyImages = false) }

        val u = Links.findUrl(text)
            ?: throw UserError("没有找到链接。请在抖音里点「分享 → 复制链接」，再粘贴到这里")
        if (!Links.isDouyin(u)) throw UserError("这不是抖音链接：${Links.host(u)}")

        // An id already in the URL needs no redirect following, and the image hint comes from the
        // URL path.
        Links.idFromUrl(u)?.let { return Target(it, likelyImages = isImageUrl(u)) }

        log("正在解析短链接…")
        var lastError: Exception? = null
        // Only IOException triggers a retry, because UserError is rethrown at once. The sleeps are
        // 600, 1200 and 1800 ms, and the last one also runs before the final error. Reaching the
        // last line therefore means all three attempts failed with IOException, so lastError is
        // set.
        repeat(3) { attempt ->
            try {
                var cur = u
                // Redirects are followed by hand, up to 10 hops, so every Location can be checked
                // for an id before the final page is fetched.
                for (i in 0 until 10) {
                    val req = Request.Builder().url(cur).header("User-Agent", UA_IPHONE)
                        .header("Accept-Language", "zh-CN,zh;q=0.9").get().build()
                    Net.noRedirect.newCall(req).execute().use { r ->
                        val loc = r.header("Location")
                        if (r.isRedirect && loc != null) {
                            // A relative Location is resolved against the request URL, and the raw
                            // value is used if it cannot be resolved.
                            cur = r.request.url.resolve(loc)?.toString() ?: loc
                            Links.idFromUrl(cur)?.let { return Target(it, isImageUrl(cur)) }
                        } else if (r.code == 404 || r.code >= 500) {
                            throw UserError("短链接无效或已过期（HTTP ${r.code}），请重新复制分享链接")
                        } else {
                            // A page that is not a redirect is searched for the first 15–21 digit
                            // id after a video, note or slides path or an aweme_id key. The image
                            // flag checks the whole body, not just the matched text.
                            val body = r.body?.string() ?: ""
                            val m = Regex("""(?:/video/|/note/|/slides/|aweme_id=|"aweme_id":")(\d{15,21})""")
                                .find(body)
                            if (m != null) {
                                val isImg = "/note/" in body || "/slides/" in body
                                return Target(m.groupValues[1], isImg)
                            }
                            throw UserError("短链接没有指向抖音作品（可能是主页、直播或合集链接）")
                        }
                    }
                }
                throw UserError("短链接跳转次数过多")
            } catch (e: UserError) {
                throw e
            } catch (e: IOException) {
                lastError = e
                Thread.sleep(600L * (attempt + 1))
            }
        }
        throw UserError(netMessage(lastError))
    }

    /**
     * The gallery path counts only for URLs and is not used in the body check of resolve.
     */
    private fun isImageUrl(u: String) = "/note/" in u || "/slides/" in u || "/gallery/" in u

    /** 读取抖音分享页拿到作品信息。 */
    fun fromSharePage(t: Target, log: (String) -> Unit = {}): Post {
        // For example, likelyImages=true tries the note page first and then the video page, in
        // each of up to three rounds.
        val order = if (t.likelyImages) listOf("note", "video") else listOf("video", "note")
        // Holds only the most recent failure reason and is cleared before each write.
        val lastData = StringBuilder()
        var lastIntent: PostUnavailable? = null
        var lastNet: Exception? = null
        for (attempt in 0 until 3) {
            for (kind in order) {
                log(if (attempt == 0) "正在读取作品信息…" else "正在重试（${attempt + 1}/3）…")
                val html = try {
                    getText("https://www.iesdouyin.com/share/$kind/${t.id}/")
                } catch (e: IOException) {
                    // A network failure skips to the next page kind in the same round.
                    lastNet = e; lastData.setLength(0); lastData.append(netMessage(e)); continue
                }
                when (val r = Parser.parseSharePage(html)) {
                    is Parser.Share.Item -> {
                        val post = Parser.fromItem(r.item, "分享页")
                        // An item that is not images and has no video URLs counts as a failure,
                        // and the next kind is tried.
                        if (post.isImages || post.videoUrls.isNotEmpty()) return post
                        lastData.setLength(0); lastData.append("作品数据里没有视频地址")
                    }
                    is Parser.Share.Filtered -> {
                        lastIntent = Parser.unavailable(r.reason, r.notice, r.detail)
                        // A final intent stops everything, while a non-final one is recorded and
                        // ends retries after this round.
                        if (lastIntent.final) throw lastIntent
                        lastData.setLength(0)
                        lastData.append(lastIntent.message ?: r.reason)
                        // 非最终拦截不终止，继续试下一种分享页
                    }
                    is Parser.Share.NoData -> { lastData.setLength(0); lastData.append(r.why) }
                }
            }
            // 遇到过拦截就不再重试；否则等一会儿进入下一轮
            if (lastIntent != null) break
            // Sleeps 500, 1000 and 1500 ms, including after the third round.
            Thread.sleep(500L * (attempt + 1))
        }
        // 最后一次失败是网络错误时直接报错，不走备用
        if (lastNet != null && lastData.toString() == netMessage(lastNet)) throw UserError(lastData.toString())
        // The preceding check throws UserError only when the latest recorded failure was the
        // network message. Otherwise NeedFallback carries the id, the image hint, the last reason
        // and any intent.
        throw NeedFallback(t.id, t.likelyImages, lastData.toString(), lastIntent)
    }

    /** GET 文本内容；非 2xx 时抛 IOException。 */
    @Throws(IOException::class)
    fun getText(url: String, ua: String = UA_IPHONE, referer: String? = null): String {
        val req = Request.Builder().url(url).header("User-Agent", ua)
            .header("Accept-Language", "zh-CN,zh;q=0.9")
            .header("Accept", "text/html,application/xhtml+xml,application/json;q=0.9,*/*;q=0.8")
            .apply { if (referer != null) header("Referer", referer) }
            .get().build()
        val resp = Net.api.newCall(req).execute()
        // A non-2xx status becomes IOException, so fromSharePage treats HTTP errors like network
        // errors. A missing body returns "".
        resp.use { if (!it.isSuccessful) throw IOException("HTTP ${it.code}"); return it.body?.string().orEmpty() }
    }

    /** 把网络异常翻译成给用户看的提示。 */
    fun netMessage(e: Throwable?): String = when (e) {
        // Other messages are cut to 60 characters, and the class name is used when there is no
        // message.
        null -> "网络错误"
        is UnknownHostException -> "无法连接网络（域名解析失败），请检查网络"
        is SocketTimeoutException, is InterruptedIOException -> "网络超时，请稍后重试"
        is SSLException -> "安全连接失败，可能是网络或代理拦截"
        else -> "网络错误：" + (e.message?.take(60) ?: e.javaClass.simpleName)
    }
}
