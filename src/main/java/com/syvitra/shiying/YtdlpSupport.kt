/*
 * Builds yt-dlp argument lists, rewrites and classifies links before they reach yt-dlp, turns its
 * single-JSON output into a Post, and maps its stderr to a one-sentence user message. infoOptions
 * and downloadOptions both start from common and pass identical -f and -S selectors.
 * downloadOptions takes the info JSON path that parseInfo stores in Post.infoJson, so the probe
 * runs before the download. The object keeps no state between calls.
 */
package com.syvitra.shiying

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

object YtdlpSupport {

    /** 分辨率偏好排序 */
    fun sortArg(quality: String): String =
        if (quality == "best") "res,vcodec:h264,acodec:aac,ext:mp4:m4a"
        else "res:1080,vcodec:h264,acodec:aac,ext:mp4:m4a"

    /**
     * 视频+音频最高质量；TikTok 禁用带水印格式。
     */
    fun formatArg(platform: Platform): String =
        if (platform == Platform.TIKTOK)
            "bv*[format_note!*=atermark]+ba/b[format_note!*=atermark]/bv*+ba/b"
        else "bv*+ba/b"

    /**
     * Builds a new mutable list on every call, so the lists that callers extend with + never share
     * entries. The cookie pair is added only when cookieFile is non-null.
     */
    private fun common(cookieFile: String?): MutableList<String> {
        val args = mutableListOf(
            "--no-warnings", "--no-playlist",
            "--playlist-items", "1:30",      // 最多拉 30 个子条目
            "--socket-timeout", "20", "--retries", "3",
            "--extractor-retries", "2", "--no-mtime", "--no-colors",
        )
        // Flag and path are two separate list elements, because each element is passed as one
        // argument.
        cookieFile?.let { args += listOf("--cookies", it) }
        return args
    }

    /** 仅探测元数据 */
    fun infoOptions(platform: Platform, quality: String, cookieFile: String?): List<String> =
        common(cookieFile) + listOf(
            "-f", formatArg(platform), "-S", sortArg(quality), "--dump-single-json",
        )

    /** 下载阶段复用探测结果，不再访问页面 */
    fun downloadOptions(
        platform: Platform, quality: String, cookieFile: String?,
        infoJson: String, outDir: String,
    ): List<String> = common(cookieFile) + listOf(
        "-f", formatArg(platform), "-S", sortArg(quality), "--load-info-json", infoJson,
        "-o", "$outDir/%(autonumber)03d-%(id).40B.%(ext)s",
        "--merge-output-format", "mp4",
        "--concurrent-fragments", "4",
        "--newline",
    )

    /**
     * 轻量归一化（交给 yt-dlp 处理之前）：
     * 1. 西瓜视频 ixigua.com/<id> → www.toutiao.com/video/<id>（同一数字 id）。
     * 2. 头条 toutiao.com 其他形式的数字 id（不是 /video/ 链接时）→ 同上。
     * 3. YouTube Shorts youtube.com/shorts/<id> → watch?v=<id>。
     */
    fun normalizeUrl(url: String): String {
        Regex("ixigua\\.com/(?:i|item/)?(\\d{15,21})").find(url)?.let {
            return "https://www.toutiao.com/video/${it.groupValues[1]}/"
        }
        // A toutiao link that already contains /video/ is left as it is, even when the digit
        // pattern matches.
        Regex("toutiao\\.com/(?:a|i|group/|article/|w/)?(\\d{15,21})").find(url)?.let {
            if (!url.contains("/video/"))
                return "https://www.toutiao.com/video/${it.groupValues[1]}/"
        }
        // Only the captured id is kept, so any query string after the Shorts id is dropped.
        Regex("youtube\\.com/shorts/([A-Za-z0-9_-]{6,})").find(url)?.let {
            return "https://www.youtube.com/watch?v=${it.groupValues[1]}"
        }
        return url
    }

    /** 哪些域名是短链，需要先走跳转解析（头条分享短链 m.toutiao.com/is/... 也算） */
    fun needsExpand(url: String): Boolean =
        Links.host(url).let {
            // Hosts are compared by exact name or by prefix. m.toutiao.com counts only when the
            // path holds /is/, so other m.toutiao.com links are not expanded.
            it == "b23.tv" || it.endsWith(".b23.tv") || it.startsWith("bili2233.") ||
                it.startsWith("bili22.") || it.startsWith("bili33.") ||
                it == "t.cn" || it == "v.ixigua.com" ||
                (it == "m.toutiao.com" && url.contains("/is/")) ||
                it == "vt.tiktok.com" || it == "vm.tiktok.com"
        }

    /**
     * Takes the largest of the top-level height and every requested_formats height. If the
     * top-level width is positive and smaller, that width is used instead, so the result is the
     * shorter side. For 1080x1920 portrait, width 1080 lies in 1 until 1920, giving 1080. For
     * 1920x1080 landscape, 1920 is not below 1080, so 1080 stays.
     */
    private fun bestHeight(o: JSONObject): Int {
        val requested = o.optJSONArray("requested_formats")
        var h = o.optInt("height", 0)
        if (requested != null)
            for (i in 0 until requested.length())
                h = maxOf(h, requested.optJSONObject(i)?.optInt("height", 0) ?: 0)
        val w = o.optInt("width", 0)
        if (w in 1 until h) h = w
        return h
    }

    /**
     * An entry has media if its formats array is non-empty, its url starts with http, or it has a
     * requested_formats array of any length.
     */
    private fun hasMedia(o: JSONObject): Boolean =
        (o.optJSONArray("formats")?.length() ?: 0) > 0 ||
            o.optString("url").startsWith("http") ||
            o.optJSONArray("requested_formats") != null

    /**
     * 解析 yt-dlp 的 --dump-single-json 输出为 Post。
     * 返回 _type=playlist 或带 entries 时，取其中有媒体的条目。
     */
    @Throws(UserError::class)
    fun parseInfo(json: String, platform: Platform, pageUrl: String, infoPath: String?): Post {
        // Cuts from the first '{' to the last '}', so any text before or after the JSON is
        // ignored. If no '{' exists, or the last '}' does not come after it, the error is raised
        // without parsing.
        val s = json.indexOf('{')
        val e = json.lastIndexOf('}')
        if (s < 0 || e <= s) throw UserError("解析引擎没有返回作品信息")
        val root = try {
            JSONObject(json.substring(s, e + 1))
        } catch (ex: Exception) {
            throw UserError("解析引擎返回的信息无法读取")
        }
        val entries: List<JSONObject> =
            if (root.optString("_type") == "playlist" || root.has("entries")) {
                // When entries is missing or is not an array, the list is empty. That case, and a
                // playlist where every entry lacks media, both end in the error below.
                val arr = root.optJSONArray("entries")
                (0 until (arr?.length() ?: 0))
                    .mapNotNull { arr?.optJSONObject(it) }
                    .filter { hasMedia(it) }   // 跳过没有媒体的条目
            } else listOf(root)
        if (entries.isEmpty()) throw UserError("这条内容里没有可下载的视频（可能是纯图片、直播或需要登录）")

        val first = entries.first()
        // Tries each key in order, taking the root value first and the first entry's value second.
        // Blank values and the literal text "null" are skipped, and "" is returned when no key
        // matches. For a playlist, root metadata therefore wins over the entry's.
        fun str(vararg keys: String): String {
            for (k in keys) {
                val v = root.optString(k).ifEmpty { first.optString(k) }
                if (v.isNotBlank() && v != "null") return v
            }
            return ""
        }
        var title = str("title", "fulltitle")
        val description = str("description")
        // 有些平台 title 退化成无意义套话（"Video by x"、"TikTok video #123"），用描述兜底
        if (description.isNotBlank() &&
            (title.isBlank() || title.startsWith("Video by") || title.startsWith("Post by") ||
                title.matches(Regex("(?i)tiktok video #\\d+")))) title = description
        val author = str("uploader", "channel", "creator", "uploader_id", "artist")
        // Adds the durations of all entries and treats NaN as zero. For example, entries of 12.5 s
        // and 30 s give 42.5, which becomes durationMs 42500.
        val duration = entries.sumOf { it.optDouble("duration", 0.0).let { d -> if (d.isNaN()) 0.0 else d } }
        val postId = str("id", "display_id")
        var thumb = str("thumbnail")
        if (thumb.isEmpty()) {   // 没有顶层 thumbnail 时，从 thumbnails 里倒序取第一个 http 地址
            // Only the first entry's thumbnails array is searched, never the root's.
            val arr = first.optJSONArray("thumbnails")
            thumb = if (arr != null)
                (arr.length() - 1 downTo 0)
                    .mapNotNull { arr.optJSONObject(it)?.optString("url")?.takeIf { u -> u.startsWith("http") } }
                    .firstOrNull() ?: ""
            else ""
        }

        // When the title was replaced by the description above, the two are equal, so the text is
        // not duplicated.
        val text =
            if (description.isNotBlank() && description != title) "$title\n$description" else title

        // maxOf cannot fail here, because the empty-entries case already threw. The media URL
        // lists stay empty. pageUrl prefers the root webpage_url over the URL passed in.
        return Post(
            id = postId,
            isImages = false,
            desc = text,
            author = author,
            cover = thumb.takeIf { it.isNotBlank() },
            durationMs = (duration * 1000).toLong(),
            videoUrls = emptyList(), images = emptyList(),
            source = "解析引擎",
            platform = platform,
            pageUrl = root.optString("webpage_url").ifBlank { pageUrl },
            engine = "ytdlp",
            infoJson = infoPath,
            entries = entries.size,
            height = entries.maxOf { bestHeight(it) },
        )
    }

    /** 错误信息汇成一句用户话。 */
    @Throws(IOException::class)
    fun errorMessage(stderr: String, platform: Platform): String {
        // Joins the cleaned error line with every stderr line that contains ERROR. Only the last
        // 1500 characters of those joined lines are kept, and everything is lowercased, so all
        // match keys below must be lowercase.
        val error = errorLine(stderr)
        val blob = (error + "\n" + stderr.lineSequence().filter { it.contains("ERROR") }.joinToString("\n")
            .takeLast(1500)).lowercase()
        val site = if (platform == Platform.OTHER) "该网站" else platform.label
        val loginHint = if (platform.loginUrl != null)
            "请点右上角「登录」登录$site 后重试" else "该平台暂不支持在拾影里登录"

        fun any(vararg keys: String) = keys.any { blob.contains(it) }

        // Checks run in a fixed order and the first match wins. Broad keys placed lower, such as
        // "region", "sign in", "cookies" or "ssl", only apply when no earlier check hit. A message
        // with both "private video" and "sign in" is reported as private, so reordering blocks
        // changes the result.
        if (any("private video", "this video is private", "is private", "private account",
                "account is private", "protected tweet", "私密"))
            return "这是私密内容，无法下载（$site）"
        if (any("age-restricted", "age restricted", "confirm your age", "inappropriate for some users"))
            return "内容有年龄限制，需要登录才能下载。$loginHint"
        if (any("members-only", "members only", "join this channel", "premium",
                "requires payment", "purchase", "paid content", "rental", "大会员", "付费", "vip",
                "only available to subscribers", "subscriber-only", "ppv"))
            return "付费 / 会员专享内容，不支持下载"
        if (any("tls fingerprint", "impersonat"))
            return "$site 拦截了解析引擎的连接（TLS 指纹校验）。可以先点「⋮ → 更新解析引擎」，或登录$site 后再试；仍不行说明暂不支持"
        if (any("ip address is blocked", "your ip address", "ip is blocked"))
            return "$site 封锁了当前网络的 IP（常见于 VPN / 机房节点），请换一个网络或节点后重试"
        if (any("available in your country", "not available in your region", "geo restrict",
                "geo-restrict", "georestrict", "region", "blocked in your country", "in your location",
                "地区"))
            return "地区限制：该内容在当前网络所在地区不可用（可尝试更换网络 / VPN 节点）"
        if (any("http error 429", "too many requests", "rate-limit", "rate limit", "ratelimit",
                "http error 412", "precondition failed", "风控", "频繁"))
            return "请求太频繁，被 $site 限流 / 风控了，请稍后再试（登录后通常更稳定）"
        if (any("sign in to confirm you", "not a bot"))
            return "$site 要求验证「不是机器人」（当前网络 IP 被限制）。请换个网络 / 节点，或稍后再试"
        // Any mention of cookies or of logging in counts as a login failure, including the
        // --cookies flag text.
        if (any("login required", "log in", "login to", "sign in", "logged-in", "logged in",
                "--cookies", "cookies", "authentication", "requires login", "need to log",
                "需要登录", "登录"))
            return "需要登录才能下载。$loginHint"
        if (any("unsupported url"))
            return "暂不支持这个链接（请使用单个作品 / 视频页面的分享链接）"
        if (any("video unavailable", "has been removed", "been deleted", "does not exist",
                "doesn't exist", "no longer available", "not found", "http error 404",
                "啥都木有", "不存在", "已删除", "this content isn't available", "content is not available",
                "post is unavailable", "status is unavailable"))
            return "内容不存在或已被删除"
        if (any("no video could be found", "no video formats", "no formats", "requested format is not available",
                "there's no video", "no media", "has no video"))
            return "这条内容里没有可下载的视频（可能是纯图片、直播或需要登录）"
        if (any("live event", "is live", "premieres in", "this live"))
            return "直播 / 首映内容不支持下载"
        if (any("timed out", "timeout", "connection reset", "connection refused", "network is unreachable",
                "name or service not known", "temporary failure in name resolution",
                "nodename nor servname", "failed to resolve", "errno 7", "errno -2", "errno -3",
                "eof occurred", "ssl"))
            return "网络错误，无法连接 $site（在国内访问海外平台需要开启 VPN）"
        // The login suffix is added only when the platform has a loginUrl, which matches the
        // loginHint rule.
        if (any("failed to extract", "unable to extract", "please report this issue", "keyerror",
                "typeerror", "jsonerror", "unable to download api page", "http error 403", "forbidden"))
            return "解析失败：$site 可能改版了或拒绝了请求。请点「⋮ → 更新解析引擎」后重试" +
                    (if (platform.loginUrl != null) "，或登录后再试" else "")
        // Last fallback: up to 140 characters of the cleaned error line, or a fixed text when
        // stderr gave nothing.
        if (error.isNotBlank())
            return "解析失败：${error.take(140)}"
        return "解析失败（解析引擎没有返回原因）"
    }

    /**
     * Picks the last trimmed line that starts with ERROR:, or else the last line of the trimmed
     * stderr, which is "" when stderr is empty. It strips the prefix, then a leading bracketed tag
     * plus up to 60 non-colon characters and a colon. For example, "[youtube] abc123: Video
     * unavailable" becomes "Video unavailable". It then cuts the report hint and the trailing link
     * text.
     */
    fun errorLine(stderr: String): String {
        val line = stderr.lineSequence().map { it.trim() }.lastOrNull { it.startsWith("ERROR:") }
            ?: stderr.trim().lineSequence().lastOrNull().orEmpty()
        return line.removePrefix("ERROR:").trim()
            .replace(Regex("^\\[[^\\]]+\\]\\s*[^:]{1,60}:\\s*"), "")
            .substringBefore("; please report this issue")
            .substringBefore(" See  https://")
            .trim()
    }
}
