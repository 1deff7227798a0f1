/*
 * Runs whole Kuaishou and Xiaohongshu parses through the main screen with ParseUi helpers and
 * TestNet pages. It checks the preview rows: status, title, metadata line, download button and
 * cover URL. ksPage and xhsPage wrap a JSON fragment in the state script each site's page carries;
 * each startMain handler maps hosts and paths onto those pages and returns null for the rest. The
 * last test calls Extractor.route directly to see where a note page without note data goes. The
 * @After hook clears the JVM proxy properties.
 */
package com.syvitra.shiying

import com.syvitra.shiying.ParseUi.parse
import com.syvitra.shiying.ParseUi.preview
import com.syvitra.shiying.ParseUi.shown
import com.syvitra.shiying.ParseUi.startMain
import com.syvitra.shiying.ParseUi.waitStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kuaishou and Xiaohongshu parse jobs from the main screen. */
@RunWith(RobolectricTestRunner::class)
class PlatformParseTest {
    /**
     * Note id shared by every Xiaohongshu URL and page below, so handlers can match on it.
     */
    private val note = "6500000000000000000000ab"

    @After fun off() = TestNet.jvmProxy(false)

    private fun ksPage(photo: String) = TestNet.html(
        "<html><script>window.INIT_STATE = {\"tusjoh\":{\"result\":1,\"photo\":{\"userName\":\"快手作者\",$photo}}}</script></html>")

    private fun xhsPage(n: String) = TestNet.html("<html><script>window.__INITIAL_STATE__={\"user\":undefined," +
        "\"note\":{\"noteDetailMap\":{\"$note\":{\"note\":{\"noteId\":\"$note\",\"user\":{\"nickname\":\"红薯\"},$n}}}}}</script></html>")

    @Test
    fun kuaishouShortLinkVideoAndAtlas() {
        // Only what the first commit's empty literals leave working: mainMvUrls and full-URL atlas entries.
        val a = startMain { r ->
            when {
                // The short link redirects to the fw/photo page; the startsWith match lets its
                // cc=share query through.
                TestNet.host(r) == "v.kuaishou.com" -> TestNet.redirect("https://v.m.chenzhongtech.com/fw/photo/3xvideo01?cc=share")
                r.path!!.startsWith("/fw/photo/3xvideo01") -> ksPage("\"photoId\":\"3xvideo01\",\"caption\":\"快手视频\"," +
                    "\"duration\":12000,\"width\":720,\"height\":1280,\"coverUrls\":[{\"url\":\"https://k.test/c.jpg\"}]," +
                    "\"mainMvUrls\":[{\"url\":\"https://k.test/v.mp4\"}]")
                // The list holds two URLs and one empty string; the preview counts 2 images, so
                // empty entries are dropped.
                r.path == "/fw/photo/3xatlas01" -> ksPage("\"photoId\":\"3xatlas01\",\"caption\":\"快手图集\"," +
                    "\"ext_params\":{\"atlas\":{\"list\":[\"https://k.test/1.jpg\",\"\",\"https://k.test/2.jpg\"]}}")
                else -> null
            }
        }
        a.parse("看看这个作品 https://v.kuaishou.com/AbCd12 复制此消息")
        a.waitStatus("解析成功")
        // 12000 ms shows as 0:12, the 720x1280 size as 720p, and the first cover URL is the
        // preview image.
        assertEquals(listOf("解析成功（快手）", "快手视频", "快手 · @快手作者 · 时长 0:12 · 720p · 来源：", "下载视频（无水印）",
            "https://k.test/c.jpg"), a.preview())

        // Only /fw/photo/3xatlas01 is served, so this short-video URL must be turned into that
        // path.
        a.parse("https://www.kuaishou.com/short-video/3xatlas01")
        a.waitStatus("解析成功")
        assertEquals(listOf("解析成功（快手）", "快手图集", "快手 · @快手作者 · 图集 2 张 · 来源：", "下载全部图片（2 张）",
            "https://k.test/1.jpg"), a.preview())
        // The web-mode button must stay hidden after a successful parse.
        assertTrue(!a.shown(R.id.btnWebMode))
    }

    @Test
    fun xiaohongshuLivePhotoNoteAndVideoNote() {
        val a = startMain { r ->
            when {
                // The redirect target itself is never served; only the explore form with token t1
                // returns the video note.
                TestNet.host(r) == "xhslink.com" -> TestNet.redirect("https://www.xiaohongshu.com/discovery/item/$note?xsec_token=t1")
                r.path == "/explore/$note?xsec_token=t1" -> xhsPage("\"type\":\"video\",\"title\":\"小红书视频\"," +
                    "\"video\":{\"capa\":{\"duration\":20},\"consumer\":{\"originVideoKey\":\"pre_post/v1\"}}")
                r.path == "/explore/$note?xsec_token=t2" -> xhsPage("\"type\":\"normal\",\"title\":\"小红书图文\",\"desc\":\"正文\"," +
                    "\"imageList\":[{\"urlDefault\":\"http://sns-webpic-qc.xhscdn.com/202401/ab/img1!nd_dft\",\"livePhoto\":true," +
                    "\"stream\":{\"h264\":[{\"masterUrl\":\"https://x.test/live.mp4\"}]}},{\"url\":\"https://x.test/img2\"}]")
                else -> null
            }
        }
        // The short link lands on /discovery/item/ (404 here); the /explore/ form of it has the note.
        a.parse("【小红书】 http://xhslink.com/a/Vid9 复制本条信息")
        a.waitStatus("解析成功")
        // The video duration is in seconds here, 20 showing as 0:20, and no cover is given, so the
        // last row is null.
        assertEquals(listOf("解析成功（小红书）", "小红书视频", "小红书 · @红薯 · 时长 0:20 · 来源：分享页", "下载视频（无水印）", null),
            a.preview())

        a.parse("https://www.xiaohongshu.com/explore/$note?xsec_token=t2")
        a.waitStatus("解析成功")
        // One live photo with an h264 stream plus one plain image give 2 images and 1 live item;
        // the http cover comes back as https.
        assertEquals(listOf("解析成功（小红书）", "小红书图文", "小红书 · @红薯 · 图集 2 张 · 含 1 个实况 · 来源：分享页",
            "下载全部图片和实况（2 张）", "https://sns-webpic-qc.xhscdn.com/202401/ab/img1!nd_dft"), a.preview())
    }

    @Test
    fun xiaohongshuPageWithoutNoteGoesToTheEngineOrSaysGone() {
        // Paths containing "gone" get a state whose note holds only serverRequestInfo; others get
        // a page with no state script.
        TestNet.install { r ->
            if (r.path!!.contains("gone")) TestNet.html("<script>window.__INITIAL_STATE__={\"note\":{\"serverRequestInfo\":\"笔记已被删除\"}}</script>")
            else TestNet.html("<html>登录后查看</html>")
        }
        val url = "https://www.xiaohongshu.com/explore/$note?xsec_token=t3"
        // With no note data, the URL goes unchanged to the engine route.
        val r = Extractor.route(url) as Extractor.Route.Ytdlp
        assertEquals(url to Platform.XIAOHONGSHU, r.url to r.platform)
        // With serverRequestInfo, route throws PostUnavailable carrying the platform name and
        // final set.
        val e = runCatching { Extractor.route("$url&gone=1") }.exceptionOrNull() as PostUnavailable
        assertEquals("小红书：笔记已被删除" to true, e.message to e.final)
    }
}
