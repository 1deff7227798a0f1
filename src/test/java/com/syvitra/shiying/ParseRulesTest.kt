/*
 * Checks the parsing rules on their own under Robolectric: how Links picks URLs and ids and builds
 * file names, how Parser orders Douyin video addresses and reads share pages, the
 * unavailable-reason messages, Resolve.follow and Extractor.resolve over a fake network, and
 * Extractor.netMessage. Most assertions compare whole lists, so one check fixes both contents and
 * order. Only the resolve test uses TestNet, and its handler matches on path alone, so any host
 * reaches the same routes.
 */
package com.syvitra.shiying

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the parse jobs rest on: links, share-page parsing, short-link hops, network messages. */
@RunWith(RobolectricTestRunner::class)
class ParseRulesTest {
    /**
     * Runs the block and returns the message it threw, or null when it returned normally; used to
     * compare user-facing error text.
     */
    private fun err(block: () -> Any?) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun linksPickUrlsIdsAndFileNames() {
        // Trailing punctuation such as the comma and "!)" is not part of a picked URL.
        assertEquals(listOf("https://a.com/x", "https://v.douyin.com/Ab1/"),
            Links.allUrls("看 https://a.com/x, 和 https://v.douyin.com/Ab1/!)"))
        // Bare hosts count only without any scheme URL, and only on a known platform.
        assertEquals(listOf("https://v.douyin.com/Ab1/"), Links.allUrls("打开 v.douyin.com/Ab1/ 或 a.com/x"))
        val k = "https://www.kuaishou.com/f/x"
        // findUrl prefers known platforms over position: with unknown, Kuaishou and Douyin links
        // Douyin wins even though it comes last; without Douyin, Kuaishou; the unknown host only
        // when alone.
        assertEquals(listOf("https://v.douyin.com/Ab1/", k, "https://a.com/x"),
            listOf("https://a.com/x $k https://v.douyin.com/Ab1/", "https://a.com/x $k", "https://a.com/x").map(Links::findUrl))
        // A bare 19-digit number, even with surrounding whitespace, counts as a Douyin id; a
        // 14-digit one is not recognised.
        assertEquals(Platform.DOUYIN to null, Links.detect(" 7300000000000000001\n") to Links.detect("12345678901234"))
        // A path id beats a query id.
        assertEquals(listOf("12345678901", "99999999999", "88888888"), listOf("https://www.douyin.com/video/12345678901?modal_id=99999999999",
            "https://www.douyin.com/jingxuan?modal_id=99999999999", "https://x.test/?item_ids=%5B88888888%5D").map(Links::idFromUrl))
        // Hashtags and @mentions leave a title that has other words, the slash becomes a space and
        // the colon leaves the id ("73:00" gives 7300); a blank author falls back to the platform
        // label, a title of only hashtags keeps their words, an empty title becomes a placeholder,
        // and titles are cut to 50 characters.
        assertEquals("作者-标题 a b-7300", Links.fileBase("作者", "#话题 标题 a/b @某人 ", "73:00"))
        assertEquals("抖音-cat dog", Links.fileBase(" ", "#cat #dog", "!"))
        assertEquals("快手-作品-x_1", Links.fileBase("", "", "x_1.", "快手"))
        assertEquals("a-" + "字".repeat(50), Links.fileBase("a", "字".repeat(80), ""))
    }

    @Test
    fun parserOrdersCandidatesAndExplainsUnavailable() {
        // The fixture offers the playwm form of this address; the expected list shows it rewritten
        // to /play/.
        val api = "https://aweme.snssdk.com/aweme/v1/play/?video_id=v1"
        val v = JSONObject("""{"bit_rate":[
            {"bit_rate":900,"is_h265":1,"play_addr":{"width":1080,"height":1920,"url_list":["https://c.test/h265.mp4"]}},
            {"bit_rate":500,"play_addr":{"width":720,"height":1280,"url_list":["https://c.test/720.mp4"]}},
            {"bit_rate":800,"play_addr":{"width":1080,"height":1920,"url_list":["https://c.test/1080.mp4","${api.replace("/play/", "/playwm/")}&ratio=540p"]}}],
          "play_addr":{"uri":"v1","url_list":["${api.replace("/play/", "/playwm/")}","https://c.test/a.mp3","https://c.test/1080.mp4"]},
          "play_addr_h264":{"url_list":["https://c.test/h264.mp4"]}}""")
        // Expected order: the 1080p non-H.265 entry, its play-API address, the H.265 and 720p
        // entries, then play-API addresses at 1080p and 720p, the bare address and play_addr_h264;
        // the mp3 and the repeated 1080.mp4 are left out.
        assertEquals(listOf("https://c.test/1080.mp4", "$api&ratio=540p", "https://c.test/h265.mp4", "https://c.test/720.mp4",
            "$api&ratio=1080p", "$api&ratio=720p", api, "https://c.test/h264.mp4"), Parser.videoCandidates(v))
        // Without a play-API address the uri builds one.
        assertEquals(listOf("https://c.test/x.mp4", "https://aweme.snssdk.com/aweme/v1/play/?video_id=v0&ratio=1080p&line=0",
            "https://aweme.snssdk.com/aweme/v1/play/?video_id=v0&ratio=720p&line=0"),
            Parser.videoCandidates(JSONObject("""{"play_addr":{"uri":"v0","url_list":["https://c.test/x.mp4"]}}""")))

        // Wraps a videoInfoRes body in the _ROUTER_DATA script; the null loader entry checks that
        // entries without videoInfoRes are passed over.
        fun share(info: String) = Parser.parseSharePage(
            "<script>window._ROUTER_DATA = {\"loaderData\":{\"a\":null,\"b\":{\"videoInfoRes\":{$info}}}}</script>")
        // A non-empty item_list gives an Item even when filter_list names a reason; an empty one,
        // or JSON that fails to parse, gives NoData with a different why.
        assertEquals(true, share("\"item_list\":[{\"aweme_id\":\"1\"}],\"filter_list\":[{\"filter_reason\":\"x\"}]") is Parser.Share.Item)
        assertEquals("item_list 为空", (share("\"item_list\":[]") as Parser.Share.NoData).why)
        assertEquals("_ROUTER_DATA 解析失败", (Parser.parseSharePage("window._ROUTER_DATA = {x}</script>") as Parser.Share.NoData).why)

        // Pairs the message with final: true for lasting reasons, false for audit, whose message
        // includes the detail d when given.
        fun why(r: String, n: String = "", d: String = "") = Parser.unavailable(r, n, d).let { it.message to it.final }
        assertEquals("这是私密帐号的作品，无法下载（需要关注并被对方通过）" to true, why("AUTHOR_SECRET"))
        assertEquals("作品不存在或已被删除" to true, why("friend_deleted"))
        assertEquals("这是仅好友可见的作品，无法下载" to true, why("friend_only"))
        assertEquals("作品不见了：可能已被删除、设为私密或仅好友可见，无法下载" to true, why("self_see"))
        assertEquals("作品暂时无法查看：细节（audit）" to false, why("audit", " ", "细节"))
        assertEquals("作品暂时无法查看（audit）" to false, why("audit"))
        // Takes milliseconds: 0 gives an empty string, 1500 rounds up to 0:02, and 3661000 gains
        // an hour field, 1:01:01.
        assertEquals(listOf("", "0:02", "1:01:01"), listOf(0L, 1500L, 3661000L).map(Parser::formatDuration))
    }

    @Test
    fun resolveFollowsHopsMetaRefreshAndStopsOn404() {
        // Lets /flaky answer 502 once and then redirect, so follow must retry a server error.
        var fails = 1
        TestNet.install { r ->
            when (r.path) {
                "/a" -> TestNet.redirect("/b?x=1")
                "/b?x=1" -> TestNet.html("<meta http-equiv=\"refresh\" content=\"0; url=https://m.test/c?p=1&amp;q=2\">")
                "/c?p=1&q=2" -> TestNet.html("<script>location.href = 'https://m.test/end'</script>")
                "/self" -> TestNet.html("<script>location.replace('https://m.test/self')</script>")
                "/flaky" -> if (fails-- > 0) TestNet.html("", 502) else TestNet.redirect("https://m.test/done")
                "/share" -> TestNet.html("<a href=\"https://www.iesdouyin.com/share/note/7300000000000000009/\">")
                "/home", "/end", "/done" -> TestNet.html("<html>主页</html>")
                else -> TestNet.html("", 404)
            }
        }
        // Trace: /a redirects to /b?x=1, whose meta refresh (&amp; unescaped) goes to /c?p=1&q=2,
        // whose script sets location.href to /end.
        assertEquals("https://m.test/end", Resolve.follow("http://m.test/a", "ua"))
        // The predicate stops the walk at the first URL it accepts.
        assertEquals("https://m.test/c?p=1&q=2", Resolve.follow("https://m.test/a", "ua") { "/c" in it })
        // A script pointing at its own page ends the walk there instead of looping.
        assertEquals("https://m.test/self", Resolve.follow("https://m.test/self", "ua"))
        assertEquals("https://m.test/done", Resolve.follow("https://m.test/flaky", "ua"))
        // A 404 ends the walk with a message rather than a retry.
        assertEquals("短链接无效或已过期（HTTP 404），请重新复制分享链接", err { Resolve.follow("https://m.test/gone", "ua") })

        // Douyin's own short-link walk: an id in the landing page, a 404, a page without a post, another site.
        assertEquals(Extractor.Target("7300000000000000009", true), Extractor.resolve("https://v.douyin.com/share"))
        assertEquals("短链接无效或已过期（HTTP 404），请重新复制分享链接", err { Extractor.resolve("https://v.douyin.com/gone") })
        assertEquals("短链接没有指向抖音作品（可能是主页、直播或合集链接）", err { Extractor.resolve("https://v.douyin.com/home") })
        assertEquals("这不是抖音链接：m.test", err { Extractor.resolve("https://m.test/x") })
    }

    @Test
    fun netMessageNamesTheFailure() {
        // Null gives the bare label; unknown host and TLS handshake failures get their own texts;
        // both timeout types share one; other IOExceptions show their message cut to 60 characters
        // or, with none, the class name.
        assertEquals(listOf("网络错误", "无法连接网络（域名解析失败），请检查网络", "网络超时，请稍后重试", "网络超时，请稍后重试",
            "安全连接失败，可能是网络或代理拦截", "网络错误：" + "x".repeat(60), "网络错误：IOException"),
            listOf(null, UnknownHostException("h"), SocketTimeoutException(), InterruptedIOException(),
                SSLHandshakeException("h"), IOException("x".repeat(70)), IOException()).map(Extractor::netMessage))
    }
}
