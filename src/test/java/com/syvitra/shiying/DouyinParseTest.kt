/*
 * Drives the main screen through Douyin parse jobs against a mock network. ParseUi sends every
 * request to one handler through TestNet, builds MainActivity, types into the input, clicks, and
 * reads views back. The test class builds share pages and page-bridge payloads to feed that
 * handler. Each test parses a link or id, waits for the status to reach a prefix, then compares
 * preview fields. The hidden-capture tests call the WebView's JavaScript interface by reflection
 * and idle the main looper so posted results land before the asserts. The JVM proxy is switched on
 * when the screen starts and off again after each test.
 */
package com.syvitra.shiying

import android.app.Activity
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import com.syvitra.shiying.ParseUi.click
import com.syvitra.shiying.ParseUi.parse
import com.syvitra.shiying.ParseUi.preview
import com.syvitra.shiying.ParseUi.shown
import com.syvitra.shiying.ParseUi.startMain
import com.syvitra.shiying.ParseUi.text
import com.syvitra.shiying.ParseUi.waitStatus

/** Main-screen driving shared by the parse tests: serve the sites, type, click, read. */
internal object ParseUi {
    /** Serves [h]'s answers (404 when null) for every host, the updater's check included. */
    fun startMain(h: (RecordedRequest) -> MockResponse?): MainActivity {
        // A null from the handler becomes an empty 404 page, so any host a test does not list gets
        // that answer.
        TestNet.install { h(it) ?: TestNet.html("", 404) }
        // Switched on here and switched off again by each test class's @After.
        TestNet.jvmProxy(true)
        // setup() takes the activity through create, start and resume, so it is ready for clicks.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    fun MainActivity.text(v: Int) = findViewById<TextView>(v).text.toString()
    fun MainActivity.shown(v: Int) = findViewById<View>(v).visibility == View.VISIBLE
    /**
     * The parse result arrives later, so callers follow this with waitStatus before reading
     * anything.
     */
    fun MainActivity.parse(s: String) {
        findViewById<TextView>(R.id.input).text = s
        findViewById<View>(R.id.btnParse).performClick()
    }
    /**
     * Polls through TestNet.waitUntil until the status starts with [prefix]; tests then check the
     * full text separately.
     */
    fun MainActivity.waitStatus(prefix: String) = TestNet.waitUntil { text(R.id.status).startsWith(prefix) }
    fun MainActivity.click(v: Int) = findViewById<View>(v).performClick()
    /** Opens ⋮ and clicks item [id]; null when the menu has no such item. */
    fun MainActivity.menu(id: Int): MenuItem? {
        click(R.id.btnMore)
        // Robolectric keeps the popup shown last; its shadow exposes the item-click listener, so
        // the item is clicked the way a tap would click it.
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        // When findItem finds nothing, no click happens and null is returned.
        return pm.menu.findItem(id)?.also { shadowOf(pm).onMenuItemClickListener.onMenuItemClick(it) }
    }
    /** Status, title, meta line, download label and the cover being loaded. */
    fun MainActivity.preview() = listOf(text(R.id.status), text(R.id.pTitle), text(R.id.pMeta), text(R.id.btnDownload),
        findViewById<View>(R.id.cover).tag)
}

/** Douyin parse jobs from the main screen: preview, album, unavailable, web mode, Clear. */
@RunWith(RobolectricTestRunner::class)
class DouyinParseTest {
    /**
     * A bare numeric id like this is accepted by parse, as well as share links.
     */
    private val id = "7300000000000000001"
    private val author = "\"author\":{\"nickname\":\"作者甲\"}"
    private val video = "\"video\":{\"duration\":15,\"cover\":{\"url_list\":[\"https://p.test/c.jpg\"]}," +
        "\"play_addr\":{\"url_list\":[\"https://media.test/v.mp4\"]}}"

    @After fun off() = TestNet.jvmProxy(false)

    /**
     * One item object with aweme_id, desc 标题 plus the id, the shared author, and [body], which
     * defaults to the video block; for example, item("5") has desc 标题5.
     */
    private fun item(id: String, body: String = video) = "{\"aweme_id\":\"$id\",\"desc\":\"标题$id\",$author,$body}"

    /**
     * Wraps [videoInfo] in the window._ROUTER_DATA script under loaderData, then video_(id)/page,
     * then videoInfoRes.
     */
    private fun sharePage(videoInfo: String) = TestNet.html(
        "<html><script>window._ROUTER_DATA = {\"loaderData\":{\"video_(id)/page\":{\"videoInfoRes\":{$videoInfo}}}}</script></html>")

    private fun looper() = shadowOf(Looper.getMainLooper())

    /** What the page's poll script reports when the page has window._ROUTER_DATA. */
    private fun routerPoll(id: String) =
        "{\"router\":" + JSONObject.quote("{\"loaderData\":{\"p\":{\"videoInfoRes\":{\"item_list\":[${item(id)}]}}}}") + "}"

    /** Calls the page bridge the way the page's script does. */
    private fun bridge(web: WebView, method: String, vararg args: String) {
        // The interface is registered under the name ShiYing; the method is found by name with one
        // String parameter per argument, and is made accessible before it is invoked.
        val b = shadowOf(web).getJavascriptInterface("ShiYing")
        b.javaClass.getDeclaredMethod(method, *Array(args.size) { String::class.java })
            .apply { isAccessible = true }.invoke(b, *args)
        // Idling runs whatever the bridge call posted to the main thread before the caller
        // asserts.
        looper().idle()
    }

    @Test
    fun shortLinkAndBareIdEndInPreview() {
        val other = "7300000000000000002"
        val a = startMain { r ->
            when {
                // The short link redirects to the other id's page, so seeing that title proves the
                // redirect was followed.
                TestNet.host(r) == "v.douyin.com" -> TestNet.redirect("https://www.iesdouyin.com/share/video/$other/?from=web")
                r.path == "/share/video/$id/" -> sharePage("\"item_list\":[${item(id)}]")
                r.path == "/share/video/$other/" -> sharePage("\"item_list\":[${item(other)}]")
                else -> null
            }
        }
        // The share text buries the link among other words, and only the URL is used.
        a.parse("3.21 复制打开抖音，看看【作者甲的作品】 https://v.douyin.com/iAbC12x/ 01/02 k@F.Ab :/")
        a.waitStatus("解析成功")
        // A duration of 15 in the item shows as 0:15; the source 分享页 marks a result taken from the
        // share page.
        assertEquals(listOf("解析成功（抖音）", "标题$other", "抖音 · @作者甲 · 时长 0:15 · 来源：分享页", "下载视频（无水印）",
            "https://p.test/c.jpg"), a.preview())
        // A plain video parse offers no web-mode button.
        assertTrue(!a.shown(R.id.btnWebMode))

        // Surrounding spaces are trimmed, and the bare id goes to its share page.
        a.parse(" $id ")
        a.waitStatus("解析成功")
        assertEquals("标题$id", a.text(R.id.pTitle))
    }

    @Test
    fun albumOffersTheLivePhotoPass() {
        val a = startMain { r ->
            when {
                TestNet.host(r) == "v.douyin.com" -> TestNet.redirect("https://www.iesdouyin.com/share/note/$id/")
                // The first image lists webp before jpeg, yet the cover is expected to be the
                // jpeg; the count of 2 comes from the images list.
                r.path == "/share/note/$id/" -> sharePage("\"item_list\":[${item(id, "\"images\":[" +
                    "{\"url_list\":[\"https://img.test/1.webp\",\"https://img.test/1.jpeg\"]},{\"url_list\":[\"https://img.test/2.jpeg\"]}]")}]")
                else -> null
            }
        }
        a.parse("https://v.douyin.com/iAlbum1/")
        a.waitStatus("解析成功")
        assertEquals(listOf("解析成功（抖音）", "标题$id", "抖音 · @作者甲 · 图集 2 张 · 来源：分享页", "下载全部图片（2 张）",
            "https://img.test/1.jpeg"), a.preview())
        // Albums offer web mode for live photos; clicking it starts BrowserActivity for a result,
        // with this id and EXTRA_IMAGES true.
        assertEquals("图集里有实况照片？用网页模式获取实况视频", a.text(R.id.btnWebMode))
        a.click(R.id.btnWebMode)
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(id, started.getStringExtra(BrowserActivity.EXTRA_ID))
        assertTrue(started.getBooleanExtra(BrowserActivity.EXTRA_IMAGES, false))
    }

    @Test
    fun unavailablePostIsExplained() {
        val a = startMain { r ->
            if (r.path!!.startsWith("/share/")) sharePage("\"filter_list\":[{\"filter_reason\":\"author_secret\"}]") else null
        }
        a.parse(id)
        a.waitStatus("这是私密")
        assertEquals("这是私密帐号的作品，无法下载（需要关注并被对方通过）", a.text(R.id.status))
        assertTrue(!a.shown(R.id.preview) && !a.shown(R.id.btnWebMode))
    }

    @Test
    fun hiddenCaptureTakesThePostFromRenderData() {
        // Share pages answer without data: three rounds (real sleeps of 0.5 s + 1 s + 1.5 s), then NeedFallback.
        val a = startMain { r -> if (r.path!!.startsWith("/share/")) TestNet.html("<html>验证</html>") else null }
        a.parse(id)
        a.waitStatus("分享页没有拿到数据")
        // The hidden capture puts a WebView as the first child of webHolder and loads the desktop
        // video page for this id.
        val web = a.findViewById<FrameLayout>(R.id.webHolder).getChildAt(0) as WebView
        assertEquals("https://www.douyin.com/video/$id", shadowOf(web).lastLoadedUrl)
        // Render data uses protocol-relative URLs such as //p.test/w.jpg; the preview is expected
        // to show them as https.
        val render = "{\"common\":{\"ua\":\"x\"},\"app\":{\"videoDetail\":{\"awemeId\":\"$id\",\"desc\":\"网页标题\",\"authorInfo\":{\"nickname\":\"网页作者\"}," +
            "\"video\":{\"duration\":20,\"cover\":\"//p.test/w.jpg\",\"playAddr\":[{\"src\":\"//v.test/w.mp4\"}]}}}}"
        // The render JSON is quoted into the poll object as a string; the empty videos list leaves
        // the post to come from render.
        bridge(web, "onPoll", "{\"title\":\"抖音\",\"render\":${JSONObject.quote(render)},\"videos\":[]}")
        assertEquals(listOf("解析成功（网页模式）", "网页标题", "抖音 · @网页作者 · 时长 0:20 · 来源：网页", "下载视频（无水印）",
            "https://p.test/w.jpg"), a.preview())
    }

    @Test
    fun hiddenCaptureTimesOutThenBrowserModeHandsBackThePost() {
        // A non-final filter ends the share-page rounds at once and raises NeedFallback with it.
        val a = startMain { r ->
            if (r.path!!.startsWith("/share/")) sharePage("\"filter_list\":[{\"filter_reason\":\"status_audit\",\"notice\":\"审核中\"}]") else null
        }
        a.parse(id)
        a.waitStatus("分享页没有拿到数据")
        // Advancing the looper by 25 s lets the capture timer run out; after that the WebView is
        // gone and the notice with its reason is shown.
        looper().idleFor(Duration.ofSeconds(25))
        assertEquals("作品暂时无法查看：审核中（status_audit）\n如果你能在抖音里正常看到它，可以点下方「用网页模式重试」（可能需要登录）。",
            a.text(R.id.status))
        assertEquals(0, a.findViewById<FrameLayout>(R.id.webHolder).childCount)
        assertEquals("用网页模式重试（可登录 / 完成验证）", a.text(R.id.btnWebMode))

        // Web mode starts BrowserActivity for a result; building it from that same intent loads
        // the desktop URL in its own WebView.
        a.click(R.id.btnWebMode)
        val started = shadowOf(a).nextStartedActivityForResult.intent
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, started).setup().get()
        val web = browser.findViewById<WebView>(R.id.web)
        assertEquals("https://www.douyin.com/video/$id", shadowOf(web).lastLoadedUrl)
        // Another post's detail is passed over; the page's _ROUTER_DATA then gives this one.
        bridge(web, "onJson", "https://www.douyin.com/aweme/v1/web/aweme/detail/", "{\"aweme_detail\":${item("7300000000000000005")}}")
        // A detail for a different id must not finish the browser.
        assertTrue(!browser.isFinishing)
        bridge(web, "onPoll", routerPoll(id))
        // The matching post from onPoll finishes the browser.
        assertTrue(browser.isFinishing)
        // The result carries no data; the post is handed over through BrowserActivity.captured,
        // which the last assert expects to be null afterwards.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(listOf("网页模式解析成功", "标题$id", "抖音 · @作者甲 · 时长 0:15 · 来源：网页", "下载视频（无水印）",
            "https://p.test/c.jpg"), a.preview())
        assertTrue(BrowserActivity.captured == null && !a.shown(R.id.btnWebMode))
    }

    @Test
    fun clearStopsAParseAndAHiddenCapture() {
        val other = "7300000000000000002"
        // asked signals that the server thread holds the request, and release holds back its
        // answer, so Clear lands while the parse is in flight.
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val a = startMain { r ->
            when (r.path) {
                "/share/video/$id/" -> { asked.countDown(); release.await(10, TimeUnit.SECONDS); sharePage("\"item_list\":[${item(id)}]") }
                "/share/video/$other/", "/share/note/$other/" -> sharePage("\"filter_list\":[{\"filter_reason\":\"status_audit\"}]")
                else -> null
            }
        }
        a.parse(id)
        assertTrue(asked.await(10, TimeUnit.SECONDS))
        a.click(R.id.btnClear)
        // Clear empties the input and puts the Parse button back to its idle label at once.
        assertEquals("" to "解析", a.text(R.id.input) to a.text(R.id.btnParse))
        release.countDown()
        // Gives the late answer time to arrive; it must not fill the status or the preview.
        Thread.sleep(800)
        looper().idle()
        assertEquals("", a.text(R.id.status))
        assertTrue(!a.shown(R.id.preview))

        // Clear during the hidden capture: the WebView goes, its late report and the 25 s timer do nothing.
        a.parse(other)
        a.waitStatus("分享页没有拿到数据")
        val holder = a.findViewById<FrameLayout>(R.id.webHolder)
        val web = holder.getChildAt(0) as WebView
        a.click(R.id.btnClear)
        assertEquals(0, holder.childCount)
        // The detached WebView's late report for the same id must change nothing.
        bridge(web, "onPoll", routerPoll(other))
        // Advancing 25 s would fire the capture timer if it were still armed.
        looper().idleFor(Duration.ofSeconds(25))
        assertEquals("", a.text(R.id.status))
        assertTrue(!a.shown(R.id.preview) && !a.shown(R.id.btnWebMode))
    }
}
