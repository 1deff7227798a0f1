/*
 * Turns Douyin share-page HTML and web-API JSON into Post objects. parseSharePage pulls the
 * embedded router JSON out of the page and sorts the result into an item, a filtered notice or no
 * data. A filter reason is meant for unavailable, which turns it into user text, and an item goes
 * to fromItem. fromItem builds the image entries and the video URL lists through videoCandidates,
 * which ranks bit-rate variants and rewrites play-API URLs with playUrl. fromWebDetail is the
 * other entry point, for web-API responses; the object holds no state beyond a compiled regex.
 */
package com.syvitra.shiying

import org.json.JSONArray
import org.json.JSONObject

/** 解析：分享页数据、aweme item 的候选 URL 列表与 ImageItem／Post */
object Parser {

    // ---- 分享页 _ROUTER_DATA ----
    sealed class Share {
        class Item(val item: JSONObject) : Share()
        class Filtered(val reason: String, val notice: String, val detail: String) : Share()
        class NoData(val why: String) : Share()
    }

    /**
     * The lazy group ends at the first "}" that is followed only by whitespace and then </script>,
     * so the JSON must close right before that tag.
     */
    private val ROUTER_RE = Regex("window\\._ROUTER_DATA\\s*=\\s*(\\{.*?\\})\\s*</script>", RegexOption.DOT_MATCHES_ALL)

    fun parseSharePage(html: String): Share {
        val m = ROUTER_RE.find(html) ?: return Share.NoData("页面中没有 _ROUTER_DATA")
        val router = try { JSONObject(m.groupValues[1]) } catch (e: Exception) { return Share.NoData("_ROUTER_DATA 解析失败") }
        val loaderData = router.optJSONObject("loaderData") ?: return Share.NoData("没有 loaderData")
        val keys = loaderData.keys()
        // Only the first loader that has videoInfoRes is examined, and it always yields a result,
        // so later loaders are never reached.
        while (keys.hasNext()) {
            val loader = loaderData.optJSONObject(keys.next()) ?: continue
            val videoInfo = loader.optJSONObject("videoInfoRes") ?: continue
            val itemList = videoInfo.optJSONArray("item_list")
            if (itemList != null && itemList.length() > 0 && itemList.optJSONObject(0) != null) {
                return Share.Item(itemList.getJSONObject(0))
            }
            val filterList = videoInfo.optJSONArray("filter_list")
            val f = filterList?.optJSONObject(0)
            if (f != null) return Share.Filtered(
                f.optString("filter_reason"), f.optString("notice"), f.optString("detail_msg")
            )
            return Share.NoData("item_list 为空")
        }
        return Share.NoData("没有 videoInfoRes")
    }

    // ---- 可用性文案 ----
    fun unavailable(reason: String, notice: String = "", detail: String = ""): PostUnavailable = when {
        reason.lowercase() == "author_secret" ->
            PostUnavailable(reason, "这是私密帐号的作品，无法下载（需要关注并被对方通过）", final = true)
        reason.lowercase() == "system_item_not_exist" || reason.lowercase().contains("delete") ->
            PostUnavailable(reason, "作品不存在或已被删除", final = true)
        reason.lowercase().contains("friend") ->
            PostUnavailable(reason, "这是仅好友可见的作品，无法下载", final = true)
        reason.lowercase().contains("self_see") ->
            PostUnavailable(reason, "作品不见了：可能已被删除、设为私密或仅好友可见，无法下载", final = true)
        else -> {
            // Known reasons are matched in order and without regard to case, and they give final =
            // true. Any other reason shows the first non-blank of notice and detail, e.g. reason
            // "x", notice "" and detail "d" give "作品暂时无法查看：d（x）".
            val extra = (listOf(notice, detail).firstOrNull { it.isNotBlank() }?.let { "：$it" } ?: "")
            PostUnavailable(reason, "作品暂时无法查看$extra（$reason）", final = false)
        }
    }

    // ---- URL／清晰度构造 ----
    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until a.length()) {
            val s = a.optString(i)
            // Entries that do not start with "http" are dropped, so blank or non-URL values never
            // reach the candidate lists.
            if (s.startsWith("http")) out.add(s)
        }
        return out
    }

    private fun firstUrl(o: JSONObject?): String? = strings(o?.optJSONArray("url_list")).firstOrNull()

    fun playUrl(u: String, ratio: String?): String {
        var r = u.replace("/playwm/", "/play/").replace("playwm?", "play?")
        if (ratio != null) {
            // An existing ratio value is overwritten; otherwise the parameter is appended with "?"
            // or "&", e.g. ".../play/?video_id=v" with "720p" becomes
            // ".../play/?video_id=v&ratio=720p".
            r = if (Regex("[?&]ratio=").containsMatchIn(r))
                Regex("([?&]ratio=)[^&]*").replace(r, "$1$ratio")
            else r + (if ('?' in r) "&" else "?") + "ratio=$ratio"
        }
        return r
    }

    private fun isPlayApi(u: String) = u.contains("/aweme/v1/play")

    fun videoCandidates(video: JSONObject?): List<String> {
        if (video == null) return emptyList()
        val ordered = LinkedHashSet<String>()

        val bitRate = video.optJSONArray("bit_rate")
        if (bitRate != null) {
            val cands = ArrayList<VideoCandidate>()
            for (i in 0 until bitRate.length()) {
                val br = bitRate.optJSONObject(i) ?: continue
                val pa = br.optJSONObject("play_addr") ?: continue
                val urls = strings(pa.optJSONArray("url_list"))
                if (urls.isEmpty()) continue
                // Uses the short side: 1080x1920 gives 1080. If either dimension is 0 it falls
                // back to the height.
                val short = minOf(pa.optInt("height", 0), pa.optInt("width", 0)).let {
                    if (it > 0) it else pa.optInt("height", 0)
                }
                cands.add(VideoCandidate(short, br.optLong("bit_rate", 0),
                    br.optInt("is_h265", 0) == 1 || br.optInt("is_bytevc1", 0) == 1, urls))
            }
            // Ranks by larger short side, then non-H.265 before H.265 (false sorts first), then
            // higher bitrate. The LinkedHashSet keeps first-insertion order and drops repeated
            // URLs.
            for (c in cands.sortedWith(compareByDescending<VideoCandidate> { it.h }
                .thenBy { it.h265 }.thenByDescending { it.rate })) {
                for (u in c.urls) ordered.add(if (isPlayApi(u)) playUrl(u, null) else u)
            }
        }

        val pa = video.optJSONObject("play_addr")
        // URLs containing ".mp3" are excluded from play_addr.
        val apiUrls = strings(pa?.optJSONArray("url_list")).filter { !it.contains(".mp3") }
        // Play-API URLs are added at 1080p, then 720p, then as-is, so higher ratios come earlier
        // in the list.
        for (u in apiUrls.filter { isPlayApi(it) }) ordered.add(playUrl(u, "1080p"))
        for (u in apiUrls.filter { isPlayApi(it) }) ordered.add(playUrl(u, "720p"))
        for (u in apiUrls) ordered.add(if (isPlayApi(u)) playUrl(u, null) else u)

        val uri = pa?.optString("uri") ?: ""
        // Synthesized play URLs are built from uri only when play_addr offered no play-API URL and
        // uri is a bare id rather than a URL.
        if (apiUrls.none { isPlayApi(it) } && uri.isNotBlank() && !uri.startsWith("http")) {
            ordered.add("https://aweme.snssdk.com/aweme/v1/play/?video_id=$uri&ratio=1080p&line=0")
            ordered.add("https://aweme.snssdk.com/aweme/v1/play/?video_id=$uri&ratio=720p&line=0")
        }

        val h264 = video.optJSONObject("play_addr_h264")
        // play_addr_h264 URLs come last, so they follow every bit_rate and play_addr entry.
        for (u in strings(h264?.optJSONArray("url_list"))) ordered.add(if (isPlayApi(u)) playUrl(u, "1080p") else u)

        return ordered.toList()
    }

    // ---- 解析为 Post ----
    fun fromItem(item: JSONObject, source: String): Post {
        // When aweme_id is empty or absent, group_id_str is used as the id.
        val id = item.optString("aweme_id").ifEmpty { item.optString("group_id_str") }
        val images = item.optJSONArray("images")
        val imageItems = ArrayList<ImageItem>()
        if (images != null) {
            for (i in 0 until images.length()) {
                val img = images.optJSONObject(i) ?: continue
                // 先非 webp，再 webp
                val urls = strings(img.optJSONArray("url_list")).sortedBy { if (".webp" in it) 1 else 0 }
                if (urls.isEmpty()) continue
                imageItems.add(ImageItem(urls, videoCandidates(img.optJSONObject("video"))))
            }
        }
        val isImages = imageItems.isNotEmpty()
        val video = item.optJSONObject("video")
        var duration = video?.optLong("duration", 0) ?: 0
        // Values from 1 to 999 are taken as seconds: 15 becomes 15000. Values of 1000 or more are
        // kept as milliseconds.
        if (duration in 1..999) duration *= 1000          // 秒 → 毫秒
        val cover = firstUrl(video?.optJSONObject("origin_cover"))
            ?: firstUrl(video?.optJSONObject("cover"))
            ?: imageItems.firstOrNull()?.urls?.firstOrNull()

        return Post(
            id = id,
            isImages = isImages,
            desc = item.optString("desc"),
            author = item.optJSONObject("author")?.optString("nickname") ?: "",
            cover = if (isImages) imageItems.first().urls.first() else cover,
            durationMs = if (isImages) 0 else duration,
            videoUrls = if (isImages) emptyList() else videoCandidates(video),
            images = imageItems,
            source = source,
            platform = Platform.DOUYIN,
            pageUrl = "https://www.douyin.com/${if (isImages) "note" else "video"}/$id",
            headers = mapOf(
                "Referer" to Net.REFERER,
                "User-Agent" to if (source == "网页") Net.UA_DESKTOP else Net.UA_IPHONE
            )
        )
    }

    // ---- 网页接口 JSON → Post ----
    fun fromWebDetail(json: String, wantId: String?): Post? {
        val root = try { JSONObject(json) } catch (e: Exception) { return null }
        // Keys are tried in order. For aweme_list, the entry whose aweme_id equals wantId is
        // chosen, or the first entry when wantId is null.
        val item = root.optJSONObject("aweme_detail")
            ?: root.optJSONArray("aweme_details")?.optJSONObject(0)
            ?: root.optJSONArray("aweme_list")?.let { l ->
                (0 until l.length()).mapNotNull { l.optJSONObject(it) }
                    .firstOrNull { wantId == null || it.optString("aweme_id") == wantId }
            }
            ?: root.optJSONArray("item_list")?.optJSONObject(0)
            ?: return null
        if (wantId != null) {
            val id = item.optString("aweme_id")
            // A mismatched id rejects the item, while an empty aweme_id is accepted.
            if (id.isNotEmpty() && id != wantId) return null
        }
        val post = fromItem(item, "网页")
        // A post with neither images nor video URLs yields null.
        return if (post.isImages || post.videoUrls.isNotEmpty()) post else null
    }

    // ---- 时长格式化 ----
    fun formatDuration(ms: Long): String {
        if (ms <= 0) return ""
        // Rounds to the nearest second: 1500 ms gives "0:02", and 3725000 ms gives "1:02:05".
        val s = (ms + 500) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }
}
