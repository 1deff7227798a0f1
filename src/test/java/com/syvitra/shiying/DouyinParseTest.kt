package com.syvitra.shiying

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DouyinParseTest {
    private val id = "7300000000000000001"

    private fun sharePage(item: String) =
        "<html><script>window._ROUTER_DATA = {\"loaderData\":{\"video_(id)/page\":{\"videoInfoRes\":{$item}}}}</script></html>"

    @Test
    fun bareIdParsesToPreview() {
        TestNet.install { r ->
            if (TestNet.host(r) == "www.iesdouyin.com" && r.path == "/share/video/$id/")
                TestNet.html(sharePage("\"item_list\":[{\"aweme_id\":\"$id\",\"desc\":\"测试视频\",\"author\":{\"nickname\":\"作者甲\"}," +
                    "\"video\":{\"duration\":15,\"play_addr\":{\"url_list\":[\"https://media.test/v.mp4\"]}}}]"))
            else TestNet.html("", 404)
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<TextView>(R.id.input).text = id
        a.findViewById<TextView>(R.id.btnParse).performClick()
        val status = a.findViewById<TextView>(R.id.status)
        TestNet.waitUntil { status.text.startsWith("解析成功") }
        assertEquals("解析成功（抖音）", status.text.toString())
        assertEquals("测试视频", a.findViewById<TextView>(R.id.pTitle).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.pMeta).text.contains("@作者甲"))
    }
}
