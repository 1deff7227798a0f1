/*
 * Runs the real youtubedl-android engine against a local MockWebServer site, checking parse,
 * download and engine updates from the main screen. The site serves a page whose schema.org
 * VideoObject JSON-LD points at a 4 KB clip, and 404 for anything else. parse types a link and
 * waits up to 60 s for the Parse button to come back. menu opens a ⋮ item and waits for its dialog
 * to leave the checking-GitHub message. The @After stops the site and switches TestNet's JVM proxy
 * off.
 */
package com.syvitra.shiying

import android.net.Uri
import android.os.Looper
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.syvitra.shiying.ParseUi.menu
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 6, 8, 14 (engine version), 15: the real youtubedl-android and yt-dlp, on stubs/. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * The bytes 0 to 255 repeat, so reading the file back byte for byte proves the exact clip was
     * saved.
     */
    private val clip = ByteArray(4096) { it.toByte() }
    private val site = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/watch" -> TestNet.html("<script type=\"application/ld+json\">{\"@context\":\"https://schema.org\"," +
                    "\"@type\":\"VideoObject\",\"name\":\"本地短片\",\"duration\":\"PT1M5S\",\"contentUrl\":\"${url("/clip.mp4")}\"}</script>")
                "/clip.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(clip))
                else -> TestNet.html("", 404)
            }
        }
        // Started during construction so url() has a port when the page body is built.
        start()
    }
    private val app = RuntimeEnvironment.getApplication()
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun url(path: String) = "http://127.0.0.1:${site.port}$path"

    @After fun stop() { site.shutdown(); TestNet.jvmProxy(false) }

    private fun parse(link: String) {
        a.findViewById<TextView>(R.id.input).text = link
        a.findViewById<TextView>(R.id.btnParse).performClick()
        // The button comes back on once the engine run ends, whatever the result.
        TestNet.waitUntil(60_000) { a.findViewById<TextView>(R.id.btnParse).isEnabled }
    }

    private fun menu(id: Int): String {
        a.menu(id)
        var msg = ""
        TestNet.waitUntil {
            msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            // The dialog first shows the 正在从 GitHub message while it works; this waits for the
            // final text.
            !msg.startsWith("正在从 GitHub")
        }
        return msg
    }

    @Test
    fun otherSiteParsesThroughEngine() {
        // A 404 page maps to the not-found message.
        parse(url("/gone"))
        assertEquals("内容不存在或已被删除", text(R.id.status))
        // The leading words are dropped, and the URL goes to the engine.
        parse("看看这个 " + url("/watch"))
        assertEquals("解析成功（其他网站）", text(R.id.status))
        assertEquals("本地短片", text(R.id.pTitle))
        assertEquals("其他网站 · 时长 1:05 · 来源：解析引擎", text(R.id.pMeta))
    }

    @Test
    fun enginePostDownloadsToGallery() {
        parse(url("/watch"))
        a.findViewById<TextView>(R.id.btnDownload).performClick()
        // Starts the service with the intent the download click sent.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        TestNet.waitUntil(60_000) { text(R.id.btnDownload) != "取消下载" } // the Bus reports after History is written
        val e = History.all(app).first()
        assertEquals("done" to "已保存到 相册/Movies/拾影", e.status to e.message)
        assertEquals("再次下载", text(R.id.btnDownload))
        assertArrayEquals(clip, app.contentResolver.openInputStream(Uri.parse(e.uris.single()))!!.use { it.readBytes() })
    }

    @Test
    fun engineUpdatesFromMenuAndAboutShowsItsVersion() {
        var tag = 0
        // The packaged yt-dlp from the library's raw resources is served back as the download, so
        // the update installs a working engine.
        val ytdlp = app.resources.openRawResource(com.yausername.youtubedl_android.R.raw.ytdlp).readBytes()
        TestNet.install { r ->
            when (TestNet.host(r) + r.path) {
                "api.github.com/repos/yt-dlp/yt-dlp/releases/latest" -> TestNet.html("{\"tag_name\":\"2099.1.${++tag}\"," +
                    "\"name\":\"yt-dlp 2099.1.$tag\",\"assets\":[{\"name\":\"yt-dlp\",\"browser_download_url\":\"https://github.com/yt-dlp/yt-dlp/releases/download/x/yt-dlp\"}]}")
                "github.com/yt-dlp/yt-dlp/releases/download/x/yt-dlp" -> MockResponse().setBody(Buffer().write(ytdlp))
                else -> TestNet.html("", 404)
            }
        }
        // Before jvmProxy(true), the update fails with the no-connection message.
        assertEquals("更新失败：无法连接 GitHub（无网络或被拦截，国内通常需要开启 VPN）", menu(5))
        TestNet.jvmProxy(true)
        val version = menu(5).removePrefix("解析引擎已更新到 ")
        assertTrue(version, version.matches(Regex("yt-dlp 2099\\.1\\.\\d+")))
        // Item 4 names the engine version just installed.
        assertTrue(menu(4).contains("解析引擎：yt-dlp $version（"))

        // Leaving the screen while an update runs: its dialog goes, and no result is shown there.
        val gate = CountDownLatch(1)
        // Every request waits on gate, which keeps the update in flight.
        TestNet.install { gate.await(10, TimeUnit.SECONDS); TestNet.html("", 404) }
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        ctl.get().menu(5)
        val wait = ShadowAlertDialog.getLatestAlertDialog()
        // The activity is destroyed while the update is blocked.
        ctl.destroy()
        gate.countDown()
        (MainActivity::class.java.getDeclaredField("bg").apply { isAccessible = true }.get(ctl.get()) as ExecutorService)
            .awaitTermination(30, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is still the waiting one, now dismissed, so no result dialog appeared.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === wait && !wait.isShowing)
    }

    @Test
    fun engineUpdatesItselfAtStartOnceEveryThreeDays() {
        // Joins any thread named engine-init.
        fun initDone() = Thread.getAllStackTraces().keys.filter { it.name == "engine-init" }.forEach { it.join() }
        // Lets the normal startup init finish first, so its own check is not counted.
        Engine.awaitReady {}
        initDone()
        var asked = 0
        // Counts requests to releases/latest and answers each with 404.
        TestNet.install { r -> if (r.path!!.endsWith("/releases/latest")) asked++; TestNet.html("", 404) }
        TestNet.jvmProxy(true)
        for ((daysAgo, want) in listOf(4L to 1, 1L to 1)) {
            // The last-update time is stored as epoch millis, 4 days back and then 1 day back, at
            // 86,400,000 ms per day.
            val last = System.currentTimeMillis() - daysAgo * 86_400_000
            Kv.set(app, "engine_auto_update_at", "$last")
            // As at a new process start: App.onCreate's init, with the last update [daysAgo] days back.
            Engine::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
            Engine.initAsync(app)
            initDone()
            // 4 days back asks once; 1 day back asks nothing more, so asked stays 1 across both
            // rounds.
            assertEquals(want, asked)
            // The stored time moves forward only in the round that asked, even though that answer
            // was a 404.
            assertEquals(daysAgo > 3, Kv.get(app, "engine_auto_update_at")!!.toLong() > last)
        }
    }
}
