/*
 * Checks YtdlpSupport's pure helpers and Extractor's short-link routing without running the
 * engine. info parses yt-dlp-style JSON for Platform.OTHER with a fixed link and a json path.
 * error expects a UserError and returns its message. Only the short-link test touches the network,
 * through TestNet's mock.
 */
package com.syvitra.shiying

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under jobs 6 and 8: yt-dlp's JSON and errors, URL normalization, short-link expansion. */
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private fun info(json: String) = YtdlpSupport.parseInfo(json, Platform.OTHER, "https://site.test/p", "/i.json")
    private fun error(json: String) = assertThrows(UserError::class.java) { info(json) }.message

    @Test
    fun parseInfoReadsPlaylistsTitlesAndHeights() {
        // The JSON sits between a log line and trailing text, and parseInfo finds the object
        // inside; a null title falls back to fulltitle.
        val p = info("log line {\"_type\":\"playlist\",\"title\":null,\"fulltitle\":\"合集\",\"uploader\":\"UP主\",\"entries\":[" +
            "{\"id\":\"a\",\"duration\":10.5,\"formats\":[{}],\"width\":1080,\"height\":1920}," +
            "{\"id\":\"b\",\"title\":\"没有媒体\"}," +
            "{\"id\":\"c\",\"duration\":20,\"url\":\"https://cdn.test/c.mp4\",\"requested_formats\":[{\"height\":2160},{\"height\":null}]," +
            "\"thumbnails\":[{\"url\":\"https://cdn.test/1.jpg\"},{\"url\":\"data:x\"}]}]} trailing")
        // a has formats and c has a url, while b has neither, so entries counts 2. The durations
        // 10.5 s plus 20 s give 30,500 ms. The height is the largest seen, c's 2160 over a's 1920.
        // With no webpage_url, the given link is kept.
        assertEquals(listOf("合集", "UP主", "a", "2", "30500", "2160", "https://site.test/p", "ytdlp"),
            listOf(p.desc, p.author, p.id, "${p.entries}", "${p.durationMs}", "${p.height}", p.link, p.engine))
        // The playlist cover stays null even though entry c has a thumbnail.
        assertEquals(null, p.cover)
        // A generic "Video by …" title gives way to the description; webpage_url replaces the
        // link, and the first thumbnail URL becomes the cover.
        val single = info("{\"title\":\"Video by someone\",\"description\":\"真正的文案\",\"url\":\"https://cdn.test/v.mp4\"," +
            "\"webpage_url\":\"https://site.test/v\",\"width\":1920,\"height\":1080,\"thumbnails\":[{\"url\":\"https://cdn.test/1.jpg\"},{\"url\":\"data:x\"}]}")
        assertEquals(listOf("真正的文案", "1080", "https://site.test/v", "https://cdn.test/1.jpg"),
            listOf(single.desc, "${single.height}", single.link, single.cover))
        // An ordinary title and description are joined by a newline.
        assertEquals("标题\n描述", info("{\"title\":\"标题\",\"description\":\"描述\"}").desc)
        // No JSON at all, malformed JSON, and entries without media each get their own message.
        assertEquals("解析引擎没有返回作品信息", error("ERROR: no json"))
        assertEquals("解析引擎返回的信息无法读取", error("{\"a\":}"))
        assertEquals("这条内容里没有可下载的视频（可能是纯图片、直播或需要登录）", error("{\"entries\":[{\"id\":\"x\"}]}"))
    }

    @Test
    fun errorMessageTakesTheFirstRuleThatMatches() {
        // errorLine takes the ERROR line, drops the extractor tag and id, and cuts the text at ";
        // please report".
        assertEquals("Video unavailable", YtdlpSupport.errorLine(
            "WARNING: slow\nERROR: [youtube] abc123: Video unavailable; please report this issue on  https://x\nafter"))
        // Without an ERROR line, the last non-blank line is used.
        assertEquals("last words", YtdlpSupport.errorLine("first\nlast words\n\n"))
        // An info line comes before the ERROR line, as it would in engine output.
        fun msg(err: String, p: Platform = Platform.OTHER) = YtdlpSupport.errorMessage("[info] x\nERROR: $err", p)
        assertEquals("内容有年龄限制，需要登录才能下载。该平台暂不支持在拾影里登录",
            msg("[youtube] a: Sign in to confirm your age. This video may be inappropriate for some users.", Platform.YOUTUBE))
        assertEquals("YouTube 要求验证「不是机器人」（当前网络 IP 被限制）。请换个网络 / 节点，或稍后再试",
            msg("[youtube] a: Sign in to confirm you’re not a bot. Use --cookies for the authentication.", Platform.YOUTUBE))
        assertEquals("这是私密内容，无法下载（哔哩哔哩）", msg("[BiliBili] a: Private video. Sign in if you've been granted access", Platform.BILIBILI))
        assertEquals("需要登录才能下载。请点右上角「登录」登录Instagram 后重试", msg("[Instagram] a: login required", Platform.INSTAGRAM))
        assertTrue(msg("[TikTok] a: requires impersonation; SSL error", Platform.TIKTOK).startsWith("TikTok 拦截了解析引擎的连接"))
        assertEquals("网络错误，无法连接 该网站（在国内访问海外平台需要开启 VPN）",
            msg("[generic] Unable to download webpage: <urlopen error [Errno 111] Connection refused>"))
        assertEquals("解析失败：X / Twitter 可能改版了或拒绝了请求。请点「⋮ → 更新解析引擎」后重试，或登录后再试",
            msg("[twitter] 1: Unable to extract guest token", Platform.X))
        // When no rule matches, the raw error follows 解析失败：.
        assertEquals("解析失败：something odd", msg("something odd"))
        // Empty output has its own fallback message.
        assertEquals("解析失败（解析引擎没有返回原因）", YtdlpSupport.errorMessage("", Platform.OTHER))
    }

    @Test
    fun normalizeUrlRewritesOnlyKnownForms() {
        val id = "7300000000000000001"
        // An ixigua id or an m.toutiao group page maps to the toutiao video URL, and the query is
        // dropped.
        assertEquals("https://www.toutiao.com/video/$id/", YtdlpSupport.normalizeUrl("https://www.ixigua.com/$id?logTag=x"))
        assertEquals("https://www.toutiao.com/video/$id/", YtdlpSupport.normalizeUrl("https://m.toutiao.com/group/$id/"))
        // Canonical URLs keep their query, and other path forms and other hosts are left as they
        // are, even with the same id.
        for (same in listOf("https://www.toutiao.com/video/$id/?t=1", "https://www.toutiao.com/a12345", "https://site.test/$id"))
            assertEquals(same, YtdlpSupport.normalizeUrl(same))
        // A Shorts link becomes a watch URL without the si parameter.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", YtdlpSupport.normalizeUrl("https://youtube.com/shorts/dQw4w9WgXcQ?si=1"))
    }

    @Test
    fun shortLinksExpandBeforeTheEngine() {
        // Matching goes by host and path: m.toutiao.com/is/ counts as short but /article/ does
        // not, and b23.tv appearing in a path does not count.
        assertTrue(listOf("https://b23.tv/a", "https://bili2233.cn/a", "https://t.cn/a", "https://m.toutiao.com/is/a/", "https://vm.tiktok.com/a")
            .all { YtdlpSupport.needsExpand(it) })
        assertFalse(listOf("https://www.bilibili.com/video/BV1", "https://m.toutiao.com/article/1/", "https://site.test/b23.tv")
            .any { YtdlpSupport.needsExpand(it) })
        // Only b23.tv/ok1 and v.ixigua.com/x1/ redirect; any other path gets a page with no
        // redirect.
        TestNet.install { r ->
            when (TestNet.host(r) + r.path) {
                "b23.tv/ok1" -> TestNet.redirect("https://www.bilibili.com/video/BV1xx411c7mD?share_source=copy")
                "v.ixigua.com/x1/" -> TestNet.redirect("https://www.ixigua.com/7300000000000000001")
                else -> TestNet.html("<html>b23</html>")
            }
        }
        // route pulls the URL out of the share text, expands it, keeps the target's query, and
        // takes the platform from the final host.
        val b = Extractor.route("【视频】 https://b23.tv/ok1 复制") as Extractor.Route.Ytdlp
        assertEquals("https://www.bilibili.com/video/BV1xx411c7mD?share_source=copy" to Platform.BILIBILI, b.url to b.platform)
        val x = Extractor.route("https://v.ixigua.com/x1/") as Extractor.Route.Ytdlp
        // The ixigua target is expanded and then normalized to toutiao, while the platform stays
        // XIGUA.
        assertEquals("https://www.toutiao.com/video/7300000000000000001/" to Platform.XIGUA, x.url to x.platform)
        // A b23.tv link that does not redirect is reported as expired.
        assertEquals("B站短链接已失效（b23.tv 短链一般一年后过期），请重新复制分享链接",
            assertThrows(UserError::class.java) { Extractor.route("https://b23.tv/dead1") }.message)
    }
}
