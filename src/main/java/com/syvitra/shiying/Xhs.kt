/*
 * Turns Xiaohongshu share text or a link into a Post. parse finds the URL and follows redirects
 * when it has no 24-hex note id. It rejects 404, security-check and rednote.com landings, then
 * fetches each candidate page URL with a desktop and then an iPhone user agent. parsePage pulls
 * the __INITIAL_STATE__ object out of the HTML and reports Ok, Gone or NoData, and fromNote maps
 * the chosen note to a Post. The first Ok page is returned; otherwise parse ends with UserError or
 * XhsNoData.
 */
package com.syvitra.shiying

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

object Xhs {

    const val REFERER = "https://www.xiaohongshu.com/"

    /**
     * Captures exactly 24 lowercase hex characters after one of four path prefixes; an uppercase
     * or shorter id gives no match.
     */
    private val NOTE_ID_RE = Regex("""/(?:explore|discovery/item|item|note)/([0-9a-f]{24})""")
    /**
     * The lazy group ends at the first } followed by optional whitespace and </script>, and
     * DOT_MATCHES_ALL lets it span lines.
     */
    private val STATE_RE = Regex(
        """window\.__INITIAL_STATE__\s*=\s*(\{.*?\})\s*</script>""",
        RegexOption.DOT_MATCHES_ALL
    )

    /**
     * Null means the URL carries no note id, which parse uses to decide whether to follow
     * redirects.
     */
    fun noteId(url: String): String? = NOTE_ID_RE.find(url)?.groupValues?.get(1)

    /** 入口：分享文本/链接 → 作品 */
    @Throws(PostUnavailable::class, UserError::class, XhsNoData::class)
    fun parse(text: String, log: (String) -> Unit = {}): Post {
        var url = Links.findUrl(text) ?: throw UserError("没有找到小红书链接")

        // 链接里没有笔记 id（短链等）：跟随跳转，直到落到笔记页、404 或登录页
        if (noteId(url)?.let { url.contains("xsec_token") } != true) {
            if (noteId(url) == null) {
                log("正在解析小红书短链接…")
                // Redirects are followed only when the link has no note id. Following stops at the
                // first hop with an id, a 404 or a login path, so those landings reach the checks
                // below.
                url = Resolve.follow(url, Net.UA_IPHONE) { u ->
                    noteId(u) != null || "/404" in u || "/login" in u
                }
            }
        }
        // A rednote.com host without a note id is treated as a rejection, and secMessage picks the
        // overseas text for it.
        if ("/404" in url || "xhs_sec_server" in url ||
            (Links.host(url).endsWith("rednote.com") && noteId(url) == null)
        ) {
            throw UserError(secMessage(url))
        }
        val id = noteId(url)
            ?: throw UserError("小红书链接没有指向笔记（可能是主页或已失效），请在小红书里点「分享 → 复制链接」")

        if ("xsec_token" !in url) {
            log("链接里没有 xsec_token，小红书可能拒绝访问…")
        }

        // 候选请求地址：补 www 子域，并把 /discovery/item/ 换成 /explore/
        val urls = linkedSetOf<String>()
        // When a replacement does not apply it yields the URL unchanged, and the set merges the
        // duplicates. A /discovery/item/ link on www thus gives two candidates: the original
        // first, then the /explore/ form, for at most four fetches.
        urls += url.replace("://xiaohongshu.com", "://www.xiaohongshu.com")
        urls += url.replace("/discovery/item/", "/explore/")

        // 依次试桌面端和手机端 UA
        val uas = listOf(
            Net.UA_DESKTOP,
            Net.UA_IPHONE
        )
        // netError keeps only the latest IOException. The initial lastDetail text is compared at
        // the end to tell whether anything else replaced it.
        var netError: IOException? = null
        var lastDetail = "页面中没有笔记数据"
        // attacked holds the last rejection message; gotPage turns true once any page body has
        // been parsed.
        var attacked: String? = null
        var gotPage = false
        for (u in urls) {
            for (ua in uas) {
                log("正在读取小红书笔记…")
                // A network failure only records the error and moves on to the next UA or URL.
                val resp = try {
                    Net.fetch(u, ua, REFERER)
                } catch (e: IOException) {
                    netError = e
                    continue
                }
                // 落到 404 / 安全验证 / 登录页：记下拒绝原因，换下一个组合
                if ("/404" in resp.finalUrl || "xhs_sec_server" in resp.finalUrl ||
                    "/website-login" in resp.finalUrl
                ) {
                    lastDetail = secMessage(resp.finalUrl)
                    attacked = lastDetail
                    continue
                }
                when (val page = parsePage(resp.body, id, url)) {
                    is Page.Ok -> return page.post
                    // 笔记已失效：直接结束，不再换地址或 UA
                    is Page.Gone -> throw PostUnavailable("xhs_gone", page.msg, true)
                    is Page.NoData -> lastDetail = page.why
                }
                // Reached only after a NoData result, since Ok returns, Gone throws and rejection
                // landings continue earlier.
                gotPage = true
            }
        }

        // A network error is reported only if no rejection or parsed page has changed lastDetail.
        if (netError != null && lastDetail == "页面中没有笔记数据") throw UserError(Extractor.netMessage(netError))
        // A rejection is reported only when no page body was ever parsed; otherwise the last
        // reason goes into XhsNoData.
        if (attacked != null && !gotPage) throw UserError(attacked)
        throw XhsNoData(url, lastDetail)
    }

    /** 按跳转后的地址给出拒绝访问的说明 */
    fun secMessage(u: String): String = when {
        "300031" in u -> "小红书：当前笔记暂时无法浏览（可能已删除、仅自己可见，或分享链接已失效）"
        "rednote.com" in u -> "小红书拒绝了访问：当前网络被识别为海外 IP（会跳到 rednote 国际版）。" +
            "请关闭 VPN 或换国内网络后重试，或先在「登录平台账号」里登录小红书"
        else -> "小红书拒绝访问（安全验证/需要登录或链接已失效）。" +
            "请重新「分享 → 复制链接」，或先在「登录平台账号」里登录小红书"
    }

    /**
     * Ok carries the post, Gone stops all retries in parse, and NoData's reason becomes parse's
     * lastDetail.
     */
    sealed class Page {
        class Ok(val post: Post) : Page()
        class Gone(val msg: String) : Page()
        class NoData(val why: String) : Page()
    }

    /**
     * url is the link parse resolved, not the last fetched candidate.
     */
    class XhsNoData(val url: String, why: String) : Exception(why)

    /** 从 HTML 里解析 __INITIAL_STATE__ 中的笔记对象 */
    fun parsePage(html: String, id: String, pageUrl: String): Page {
        val m = STATE_RE.find(html) ?: return Page.NoData("页面中没有 __INITIAL_STATE__")
        // 状态树里有 JS 的 undefined，不是合法 JSON：把作为取值的 undefined 换成 null
        val raw = m.groupValues[1]
            .replace(Regex("""(?<=[:\[,])\s*undefined(?=\s*[,}\]])"""), "null")
        val json = try { JSONObject(raw) } catch (e: Exception) {
            return Page.NoData("__INITIAL_STATE__ 解析失败")
        }

        // 取笔记对象：优先 note.noteDetailMap(按笔记id，没有就取任意一条)；
        // 再试 noteData.data.noteData，最后 noteData.noteData
        val node = run {
            // The map entry for the id wins, then the first entry that is an object. Its note is
            // used only if non-empty; otherwise the two noteData paths are tried in turn.
            val map = json.optJSONObject("note")?.optJSONObject("noteDetailMap")
            map?.let { m ->
                m.optJSONObject(id) ?: m.keys().asSequence().mapNotNull { m.optJSONObject(it) }.firstOrNull()
            }?.optJSONObject("note")?.takeIf { it.length() > 0 }
                ?: json.optJSONObject("noteData")?.optJSONObject("data")?.optJSONObject("noteData")
                ?: json.optJSONObject("noteData")?.optJSONObject("noteData")
        }
        /**
         * A node with no noteId, imageList or video counts as missing.
         */
        if (node == null || (node.optString("noteId").isEmpty() && !node.has("imageList") && !node.has("video"))) {
            // 删除/违规等状态看 note.serverRequestInfo 或 noteData.errorMsg
            val info = json.optJSONObject("note")?.optString("serverRequestInfo")?.ifBlank { null }
                ?: json.optJSONObject("noteData")?.optString("errorMsg")
            if (!info.isNullOrBlank() && ("删除" in info || "不存在" in info || "违规" in info)) {
                return Page.Gone("小红书：$info")
            }
            return Page.NoData("没有笔记对象")
        }
        val post = fromNote(node, id, pageUrl)
        // 没有任何图片或视频地址：当作没读到数据
        if (!post.isImages && post.videoUrls.isEmpty()) return Page.NoData("笔记里没有图片或视频地址")
        return Page.Ok(post)
    }

    /** 图片 URL → 稳定 token（去掉查询参数和样式后缀），用它拼成 CDN 地址 */
    fun imageToken(u: String): String? {
        // Drops the query, any ! style suffix and the scheme, then splits on /, so parts[0] is the
        // host and a host-only URL returns null.
        val parts = u.substringBefore('?').substringBefore('!')
            .substringAfter("://").split('/')
        if (parts.size < 2) return null
        // sns-webpic 节点：去掉主机和前两段路径；其它节点只去掉主机
        val tokenParts = when {
            // Example: host sns-webpic-x with path a/b/c/d gives parts of size 5, and dropping
            // three leaves c/d. Any other host keeps every path segment.
            parts[0].startsWith("sns-webpic") && parts.size >= 4 -> parts.drop(3)
            else -> parts.drop(1)
        }
        return tokenParts.joinToString("/").ifBlank { null }
    }

    /**
     * Keeps entries starting with http, in array order; a null array gives an empty list.
     */
    private fun strs(a: JSONArray?): List<String> =
        buildList { if (a != null) for (i in 0 until a.length())
            a.optString(i).takeIf { it.startsWith("http") }?.let { add(it) } }

    /**
     * 从播放档位（stream.h264 / stream.h265 …）里取出全部地址（masterUrl 和 backupUrls），
     * 按短边从高到低排，同档位 H.264 在前。
     */
    private fun streamUrls(stream: JSONObject?): List<String> {
        if (stream == null) return emptyList()
        val entries = mutableListOf<Triple<Int, Boolean, List<String>>>()
        // Only h264 is flagged false, so thenBy puts H.264 ahead of the other codecs at equal
        // size.
        for ((name, hevc) in listOf("h264" to false, "h265" to true, "av1" to true, "h266" to true)) {
            val arr = stream.optJSONArray(name) ?: continue
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                // masterUrl comes before the backups, and an empty masterUrl is filtered out by
                // the http check.
                val groups = listOf(e.optString("masterUrl")) + strs(e.optJSONArray("backupUrls"))
                val urls = groups.filter { it.startsWith("http") }
                if (urls.isEmpty()) continue
                // 短边（宽高取小）；取不到时用 height
                val short = e.optInt("width").takeIf { it > 0 }?.let { minOf(it, e.optInt("height")) }
                    ?: e.optInt("height")
                entries += Triple(short, hevc, urls)
            }
        }
        return entries
            .sortedWith(compareByDescending<Triple<Int, Boolean, List<String>>> { it.first }
                .thenBy { it.second })
            .flatMap { it.third }
    }

    /** __INITIAL_STATE__ 的单条笔记 → Post */
    fun fromNote(note: JSONObject, id: String, pageUrl: String): Post {
        // Falls back to the id from the link when the note has no noteId.
        val postId = note.optString("noteId").ifEmpty { id }
        val video = note.optJSONObject("video")
        // A media object under video marks the note as video even when type says otherwise.
        val isVideo = note.optString("type") == "video" || video?.optJSONObject("media") != null

        val items = mutableListOf<ImageItem>()
        val arr = note.optJSONArray("imageList")
        if (arr != null) for (i in 0 until arr.length()) {
            val img = arr.optJSONObject(i) ?: continue
            // Candidate order is urlDefault, url, each infoList url, then urlPre; the set drops
            // repeats.
            val candidates = linkedSetOf<String>().apply {
                img.optString("urlDefault").takeIf { it.startsWith("http") }?.let { add(it) }
                img.optString("url").takeIf { it.startsWith("http") }?.let { add(it) }
                img.optJSONArray("infoList")?.let { infos ->
                    for (j in 0 until infos.length()) {
                        infos.optJSONObject(j)?.optString("url")?.takeIf { it.startsWith("http") }?.let { add(it) }
                    }
                }
                img.optString("urlPre").takeIf { it.startsWith("http") }?.let { add(it) }
            }
            // 由 token 拼出的 CDN 地址排在前面，原地址（改成 https）随后
            val token = candidates.firstNotNullOfOrNull { imageToken(it) }
            val final = linkedSetOf<String>().apply {
                if (token != null) {
                    add("https://sns-img-bd.xhscdn.com/$token")
                    add("https://ci.xiaohongshu.com/$token?imageView2/2/w/format/jpg")
                }
                addAll(candidates.map { it.replaceFirst("http://", "https://") })
            }
            // final is empty only when the image had no http candidate at all.
            if (final.isEmpty()) continue
            // 实况图：取它的视频流地址
            val live = if (img.optBoolean("livePhoto") || img.optJSONObject("stream") != null)
                streamUrls(img.optJSONObject("stream")) else emptyList()
            items += ImageItem(final.toList(), live)
        }

        val videoUrls = linkedSetOf<String>().apply {
            if (isVideo && video != null) {
                // The originVideoKey address is added before the stream URLs, and the set skips
                // duplicates.
                video.optJSONObject("consumer")?.optString("originVideoKey")
                    ?.takeIf { it.isNotBlank() }?.let { add("https://sns-video-bd.xhscdn.com/$it") }
                addAll(streamUrls(video.optJSONObject("media")?.optJSONObject("stream")))
            }
        }

        // type == image 但实际给了视频流：按视频处理
        val isImages = !isVideo && items.isNotEmpty()
        val duration = when {
            isImages -> 0L
            // capa.duration is multiplied by 1000 while media.video.duration is used as is; e.g.
            // capa 15 gives 15000. A zero or missing capa value falls through to media, then to 0.
            video != null -> video.optJSONObject("capa")?.optLong("duration")?.takeIf { it > 0 }
                ?.times(1000)
                ?: video.optJSONObject("media")?.optJSONObject("video")?.optLong("duration")
                    ?.takeIf { it > 0 } ?: 0L
            else -> 0L
        }

        // cover is the last address of the first image's list, which is its last candidate in
        // https form. The headers always use the desktop UA, whichever UA fetched the page.
        return Post(
            id = postId,
            isImages = isImages,
            desc = listOf(note.optString("title"), note.optString("desc"))
                .filter { it.isNotBlank() }.joinToString("\n"),
            author = note.optJSONObject("user")
                ?.let { it.optString("nickname").ifEmpty { it.optString("nickName") } } ?: "",
            cover = items.firstOrNull()?.urls?.lastOrNull(),
            durationMs = duration,
            videoUrls = if (isImages) emptyList() else videoUrls.toList(),
            images = if (isImages) items else emptyList(),
            source = "分享页",
            platform = Platform.XIAOHONGSHU,
            pageUrl = pageUrl,
            headers = mapOf(
                "Referer" to REFERER,
                "User-Agent" to Net.UA_DESKTOP,
            )
        )
    }
}
