package com.syvitra.shiying

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 10 (paste button, clipboard auto-fill on focus) and 11 (SEND / VIEW intents). */
@RunWith(RobolectricTestRunner::class)
class PasteShareTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun link(id: String) = "https://www.douyin.com/video/$id"
    /**
     * Replaces the primary clip with plain text under an empty label.
     */
    private fun copy(t: String) = app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", t))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Without an intent this is a plain launch; passing one stands for the app being opened by a
     * share or a link.
     */
    private fun start(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup()

    @Before
    fun setUp() {
        // The silent update check answers from its 12 h cache, so no request leaves the test.
        Kv.set(app, "upd_last_check", "${System.currentTimeMillis()}")
        TestNet.install { r ->
            val id = Regex("^/share/video/(\\d+)/$").find(r.path.orEmpty())?.groupValues?.get(1)
            // Any other host or path gets 404, so a request for the wrong id or site makes the
            // parse fail.
            if (TestNet.host(r) != "www.iesdouyin.com" || id == null) TestNet.html("", 404)
            else TestNet.html("<html><script>window._ROUTER_DATA = {\"loaderData\":{\"video_(id)/page\":{\"videoInfoRes\":" +
                "{\"item_list\":[{\"aweme_id\":\"$id\",\"desc\":\"视频$id\",\"video\":{\"play_addr\":{\"url_list\":[\"https://media.test/v.mp4\"]}}}]}}}}</script></html>")
        }
    }

    /** Waits for the parse of [id] to reach the preview. */
    private fun parsed(a: Activity, id: String) =
        TestNet.waitUntil { text(a, R.id.status) == "解析成功（抖音）" && text(a, R.id.pTitle) == "视频$id" }

    @Test
    fun pasteButtonFillsAndParses() {
        val a = start().get()
        val paste = a.findViewById<View>(R.id.btnPaste)
        // An empty clipboard only toasts; text without a link is pasted but leaves the status
        // empty, while text holding a Douyin link is pasted whole and starts parsing at once.
        paste.performClick()
        assertEquals("剪贴板是空的", ShadowToast.getTextOfLatestToast())
        copy("随便一段话")
        paste.performClick()
        assertEquals("随便一段话", text(a, R.id.input))
        assertEquals("", text(a, R.id.status))
        copy("看看这个 ${link("7300000000000000011")} 复制此链接")
        paste.performClick()
        assertEquals("看看这个 ${link("7300000000000000011")} 复制此链接", text(a, R.id.input))
        assertEquals("正在解析抖音链接…", text(a, R.id.status))
        parsed(a, "7300000000000000011")
    }

    @Test
    fun focusFillsANewLinkOnce() {
        // The clipboard check is read after 150 ms of main-looper time, so the fill must land
        // within that delay.
        fun focus(a: Activity) { a.onWindowFocusChanged(true); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)) }
        val a = start().get()
        copy("随便一段话")
        focus(a)
        // Text without a link is never auto-filled.
        assertEquals("", text(a, R.id.input))
        copy(link("7300000000000000012"))
        focus(a)
        // The link is filled and announced, but parsing waits for the button.
        assertEquals(link("7300000000000000012"), text(a, R.id.input))
        assertEquals("已从剪贴板读取抖音链接，点「解析」开始", text(a, R.id.status))
        assertEquals("解析", text(a, R.id.btnParse))
        // Clearing the field and refocusing with the same clip must not fill it again, so each
        // link is taken once.
        a.findViewById<TextView>(R.id.input).text = ""
        focus(a)
        assertEquals("", text(a, R.id.input))
        // A new screen has no lastClip in memory; the saved last_clip still holds the link back.
        val b = start().get()
        focus(b)
        assertEquals("", text(b, R.id.input))
    }

    @Test
    fun sendAndViewIntentsParseOnce() {
        val c = start(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "分享 ${link("7300000000000000013")}"))
        val a = c.get()
        parsed(a, "7300000000000000013")
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link("7300000000000000014")))
        // newIntent hands a second intent to the running activity; its URL replaces the input and
        // starts a new parse.
        c.newIntent(view)
        assertEquals(link("7300000000000000014"), text(a, R.id.input))
        parsed(a, "7300000000000000014")
        // The same intent again, and a SEND without text, start no parse (its status would change at once).
        c.newIntent(view)
        c.newIntent(Intent(Intent.ACTION_SEND))
        assertEquals("解析成功（抖音）", text(a, R.id.status))
    }
}
