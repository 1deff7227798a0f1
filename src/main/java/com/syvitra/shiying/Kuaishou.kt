/*
 * Turns a Kuaishou share text into a Post. It pulls a URL out of the text and finds the work id in
 * the URL's path or query, following redirects when the link has none. It then fetches the work
 * pages and parses the JSON assigned to window.INIT_STATE. parse drives the flow, parsePage walks
 * that JSON for photo objects and error results, and fromPhoto builds the Post from one photo as
 * either an image set or a video with ranked URLs. An error page raises PostUnavailable, while
 * missing data or network failures end in UserError once every fetch attempt is used up.
 */
package com.syvitra.shiying

import java.io.IOException
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * 快手解析：从分享文本取出链接，短链先跟随重定向拿到作品 id，再读取作品页里
 * window.INIT_STATE 中的 photo 对象，得到视频地址或图集。
 */
object Kuaishou {

    /**
     * Sent as the Referer on every page fetch and copied into each Post's headers.
     */
    private const val REFERER = "https://v.m.chenzhongtech.com/"

    /**
     * Group 1 is the id: 6 to 40 letters, digits, underscores or hyphens after a known path
     * segment, so ".../fw/photo/3xabc123?x=1" yields "3xabc123".
     */
    private val ID_RE = Regex("""/(?:short-video|fw/photo|photo|fw/long-video|long-video)/([A-Za-z0-9_\-]{6,40})""")
    /**
     * Used when the id sits in a photoId or shareObjectId query parameter rather than the path.
     */
    private val ID_PARAM_RE = Regex("""[?&](?:photoId|shareObjectId)=([A-Za-z0-9_\-]{6,40})""")
    /** 作品页脚本里 window.INIT_STATE = {...} 的 JSON 部分。 */
    private val STATE_RE = Regex("""window\.INIT_STATE\s*=\s*(\{.*?\})\s*</script>""", RegexOption.DOT_MATCHES_ALL)

    /**
     * A path match wins over a query match; null means the link must be resolved as a short link.
     */
    fun idFromUrl(url: String): String? =
        ID_RE.find(url)?.groupValues?.get(1) ?: ID_PARAM_RE.find(url)?.groupValues?.get(1)

    fun parse(text: String, log: (String) -> Unit = {}): Post {
        // 1. 从分享文本里取出 URL
        var url = Links.findUrl(text) ?: throw UserError("没有找到快手链接")

        // 2. 短链 → 作品页
        var id = idFromUrl(url)
        if (id == null) {
            log("正在解析快手短链接…")
            // The predicate handed to Resolve.follow checks each URL for an extractable id.
            url = Resolve.follow(url, Net.UA_IPHONE) { idFromUrl(it) != null }
            id = idFromUrl(url)
            // If the final URL still has no id, the call fails before any page is fetched.
            if (id == null) throw UserError("快手短链接没有指向作品（可能是主页、直播或已失效），请重新复制分享链接")
        }

        // 3. 拉作品页：最多 2 轮，每轮依次试原始作品页（如果它就是 /fw/photo/ 页）和
        //    v.m.chenzhongtech.com/fw/photo/{id}。页面返回错误码时直接抛出。
        val candidates = linkedSetOf<String>()
        // Only the latest IOException is kept, and it is reported only when no fetched page yields
        // a post or an error.
        var lastNetworkError: IOException? = null
        // Holds the reason from the most recent NoData page for the final message.
        var why = "页面中没有作品数据"
        // The ordered set drops a duplicate, so a url equal to the built address is fetched once
        // per round.
        if (url.contains("/fw/photo/")) candidates.add(url)
        candidates.add("https://v.m.chenzhongtech.com/fw/photo/$id")
        // With two candidates, this makes at most four fetches in total.
        for (round in 0 until 2) {
            for (candidateUrl in candidates) {
                // Progress text is logged on the first round only; the retry round logs an empty
                // string.
                log(if (round == 0) "正在读取快手作品…" else "")
                val html = try {
                    Extractor.getText(candidateUrl, Net.UA_IPHONE, REFERER)
                } catch (ioException: IOException) {
                    lastNetworkError = ioException
                    // A network failure moves on to the next candidate instead of aborting the
                    // loop.
                    continue
                }
                // Ok returns at once and Error throws at once without trying other candidates.
                // NoData records its reason and continues.
                when (val page = parsePage(html, wantId = id)) {
                    is Page.Ok -> return page.post
                    is Page.Error -> throw PostUnavailable(page.code.toString(), errorText(page.code, page.msg), final = false)
                    is Page.NoData -> why = page.why
                }
            }
        }
        // A network error takes precedence over the generic no-data message.
        lastNetworkError?.let { throw UserError(Extractor.netMessage(it)) }
        throw UserError("快手没有返回作品数据（$why）。可能需要验证或作品不可见，请稍后重试")
    }

    /** 作品页返回错误时给用户的说明：有 error_msg 就直接用，否则按错误码给通用说明。 */
    fun errorText(code: Int, msg: String): String {
        // A whitespace-only message counts as empty and falls through to the generic text with the
        // code.
        val m = msg.trim()
        if (m.isNotEmpty()) return m
        return "快手作品无法查看（错误码 $code）：可能已删除、设为私密或仅好友可见"
    }

    /** 页面解析结果：Ok=拿到作品；Error=页面返回错误码；NoData=页面没有可用数据。 */
    sealed class Page {
        class Ok(val post: Post) : Page()
        class Error(val code: Int, val msg: String) : Page()
        class NoData(val why: String) : Page()
    }

    fun parsePage(html: String, wantId: String?): Page {
        // A page without the INIT_STATE script, or whose JSON fails to parse, gives NoData with an
        // empty reason.
        val match = STATE_RE.find(html) ?: return Page.NoData("")
        val root = try {
            JSONObject(match.groupValues[1])
        } catch (e: Exception) {
            return Page.NoData("")
        }
        // photos fills in depth-first order, while error keeps only the first one found.
        val photos = ArrayList<JSONObject>()
        var error: Page.Error? = null
        // 递归收集 photo 对象和第一个错误结果，最多深入 8 层。
        fun walk(node: Any?, depth: Int) {
            // The root is depth 0, so nodes down to depth 8 are still examined and deeper ones are
            // ignored.
            if (depth > 8) return
            when (node) {
                is JSONObject -> {
                    node.optJSONObject("photo")?.let { ph ->
                        // 含 mainMvUrls、ext_params 或 photoId 任一字段的 photo 对象都收。
                        if (ph.has("mainMvUrls") || ph.has("ext_params") || ph.has("photoId")) photos.add(ph)
                    }
                    // result 不为 1 且带 error_msg 视为页面错误，只记第一个。
                    node.opt("result").takeIf {
                        // result must be an Int other than 1, together with an error_msg key. For
                        // example, {"result":2,"error_msg":""} records Error(2, ""), which
                        // errorText turns into the generic text.
                        error == null && it is Int && it != 1 && node.has("error_msg")
                    }?.let { result ->
                        val msg = node.optString("error_msg")
                        error = Page.Error(result as Int, msg)
                    }
                    val keys = node.keys()
                    // Children are visited after this node's own checks, so an error on a parent
                    // is recorded before any below it.
                    while (keys.hasNext()) walk(node.opt(keys.next()), depth + 1)
                }
                is JSONArray -> {
                    for (i in 0 until node.length()) walk(node.opt(i), depth + 1)
                }
            }
        }
        walk(root, 0)
        // Prefers the photo whose photoId equals the wanted id, otherwise the first one collected.
        val ph = photos.find { wantId != null && it.optString("photoId") == wantId }
            ?: photos.firstOrNull()
        // Only the chosen photo is tried; if it has no media, the other photos are not consulted.
        ph?.let { fromPhoto(it, wantId) }?.let {
            // 只有图集或带视频地址才算解析成功。
            if (it.isImages || it.videoUrls.isNotEmpty()) return Page.Ok(it)
        }
        // A page error is returned only when the chosen photo gave no usable post.
        error?.let { return it }
        // The reason tells a photo without media apart from no photo at all.
        return Page.NoData(if (ph != null) "作品里没有视频或图片地址" else "")
    }

    /** 取数组里以 http 开头的地址；元素可以是字符串，也可以是带 url 字段的对象。 */
    private fun urls(a: JSONArray?): List<String> {
        a ?: return emptyList()
        return (0 until a.length()).mapNotNull {
            when (val u = a.opt(it)) {
                is JSONObject -> u.optString("url").takeIf(String::isNotEmpty)
                is String -> u.takeIf(String::isNotEmpty)
                else -> null
            }?.takeIf { value -> value.startsWith("http") }
        }
    }

    fun fromPhoto(ph: JSONObject, wantId: String?): Post {
        // wantId wins; the JSON's photoId is used only when wantId is null or blank.
        val id = if (wantId.isNullOrBlank()) ph.optString("photoId") else wantId
        val ext = ph.optJSONObject("ext_params")
        // An atlas under ext_params is preferred over one placed directly on the photo.
        val atlas = ext?.optJSONObject("atlas") ?: ph.optJSONObject("atlas")
        val images = mutableListOf<ImageItem>()

        if (atlas != null) {
            val cdn = (0 until (atlas.optJSONArray("")?.length() ?: 0)).mapNotNull {
                atlas.optJSONArray("")?.optString(it)?.takeIf(String::isNotBlank)
            }.ifEmpty { listOf("", "") }
            val list = atlas.optJSONArray("list")
            if (list != null) {
                for (i in 0 until list.length()) {
                    val t = list.optString(i)
                    // Blank entries are skipped, so the image count can be smaller than the list
                    // length.
                    if (t.isBlank()) continue
                    // 完整地址直接用；相对路径和每个 CDN 主机拼成候选地址。
                    val imageUrls = if (t.startsWith("http")) listOf(t)
                    else cdn.map { "https://${it.removePrefix("https://").removePrefix("http://").trimEnd(*charArrayOf())}/${t.trimStart(*charArrayOf())}" }
                    images.add(ImageItem(urls = imageUrls, liveVideoUrls = emptyList()))
                }
            }
        }
        // 没有图集时，单图或 photoType 含 PICTURE、且没有 mainMvUrls 的作品把 coverUrls 当作图片。
        val isPhotoSet = ph.optBoolean("singlePicture") || ph.optString("photoType").contains("PICTURE", ignoreCase = true)
        // Covers are used only when the atlas produced no images.
        if (images.isEmpty() && isPhotoSet && !ph.has("mainMvUrls")) {
            urls(ph.optJSONArray("coverUrls")).takeIf { it.isNotEmpty() }
                ?.let { images.add(ImageItem(urls = it, liveVideoUrls = emptyList())) }
        }
        // manifest 里的视频地址按短边分辨率降序排列，同分辨率时非 hevc 优先。
        val videoUrls = LinkedHashSet<String>()
        val repUrls = ArrayList<Triple<Int, Boolean, List<String>>>()
        ph.optJSONObject("manifest")?.optJSONArray("adaptationSet")?.let { sets ->
            for (i in 0 until sets.length()) {
                sets.optJSONObject(i)?.optJSONArray("representation")?.let { reps ->
                    for (j in 0 until reps.length()) {
                        val rep = reps.optJSONObject(j) ?: continue
                        val us = (listOf(rep.optString("url")) + urls(rep.optJSONArray("backupUrl")))
                            .filter { it.startsWith("http") && !it.contains("") && !it.contains("") }
                        if (us.isEmpty()) continue
                        // hw is the shorter side. When either side is 0 or missing it falls back
                        // to height, so width 0 and height 720 give 720.
                        val hw = min(rep.optInt("width"), rep.optInt("height")).takeIf { it > 0 } ?: rep.optInt("height")
                        repUrls.add(Triple(hw, rep.optString("videoCodec").contains("hevc", true), us))
                    }
                }
            }
        }
        // Sorts by hw descending, then false before true so non-hevc comes first. (1080, hevc),
        // (1080, avc), (720, avc) order as avc 1080, hevc 1080, avc 720.
        val sorted = repUrls.sortedWith(compareByDescending<Triple<Int, Boolean, List<String>>> { it.first }.thenBy { it.second })
        // The set keeps the first occurrence, so a repeated URL stays at its highest rank.
        for (el in sorted) videoUrls.addAll(el.third)
        // mainMvUrls 排在 manifest 的地址之后。
        videoUrls.addAll(urls(ph.optJSONArray("mainMvUrls")))

        // Any image makes this an image post, and its video URLs and duration are then discarded.
        val isImages = images.isNotEmpty()
        val coverUrl = urls(ph.optJSONArray("coverUrls")).firstOrNull()
            ?: urls(ph.optJSONArray("webpCoverUrls")).firstOrNull()
        // For image posts the thumbnail is the first URL of the first image. height is the shorter
        // of the photo's width and height, clamped to at least 0.
        return Post(
            id,
            isImages,
            ph.optString("caption"),
            ph.optString("userName"),
            if (isImages) images.first().urls.first() else coverUrl,
            if (isImages) 0L else ph.optLong("duration", 0L),
            if (isImages) emptyList() else videoUrls.toList(),
            images,
            "",
            Platform.KUAISHOU,
            "https://www.kuaishou.com/short-video/$id",
            headers = mapOf(
                "Referer" to REFERER,
                "User-Agent" to Net.UA_IPHONE,
            ),
            height = min(ph.optInt("width"), ph.optInt("height")).coerceAtLeast(0),
        )
    }

}
