/*
 * Runs whole downloads from the main screen. A mock share page yields a parsed post, Download
 * enqueues a job, and the test starts DownloadService itself with the intent the app sent.
 * Progress and results are read from places that must agree: the dl text, the first history row,
 * and notifications 1001 (progress) and 1002 (result). Saved files are listed from Robolectric's
 * MediaStore by names(). History is cleared before each test, and after cancels the History
 * entries and DownloadService.active are checked.
 */
package com.syvitra.shiying

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val id = "7300000000000000001"
    private val link = "https://www.douyin.com/video/$id"
    private val app = RuntimeEnvironment.getApplication()
    private val video = "\"video\":{\"play_addr\":{\"url_list\":[\"https://media.test/v.mp4\"]}}"
    /**
     * 2,000,000 bytes sent 16,384 at a time every 100 ms takes about 12 s, long enough to cancel
     * mid-transfer.
     */
    private val slow = { _: String -> media(mp4(2_000_000)).throttleBody(16_384, 100, TimeUnit.MILLISECONDS) }

    companion object {
        /**
         * n zero bytes that start with an MP4 ftyp header, which the downloader checks and a test
         * reads back at offset 4.
         */
        fun mp4(n: Int) = ByteArray(n).also { "\u0000\u0000\u0000\u0018ftypisom".toByteArray(Charsets.ISO_8859_1).copyInto(it) }
        /**
         * The content type defaults to video/mp4; image responses pass image/jpeg.
         */
        fun media(b: ByteArray, type: String = "video/mp4") = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))
        /** Display names of every file in Robolectric's MediaStore. */
        fun names() = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Files.getContentUri("external_primary"),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }.sorted()
    }

    @Before fun clean() = History.clear(app)

    /**
     * The share-page host answers with the post, [item] spliced in; every other request goes to
     * [media] by path.
     */
    private fun serve(item: String, media: (String) -> MockResponse) = TestNet.install { r ->
        if (TestNet.host(r) == "www.iesdouyin.com") TestNet.html("<html><script>window._ROUTER_DATA = {\"loaderData\":{\"video_(id)/page\":{\"videoInfoRes\":" +
            "{\"item_list\":[{\"aweme_id\":\"$id\",\"desc\":\"测试\",\"author\":{\"nickname\":\"甲\"},$item}]}}}}</script></html>")
        else media(r.path!!)
    }
    /**
     * A fresh activity with the id parsed, returned once the status starts with 解析成功.
     */
    private fun parsed() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
        a.findViewById<TextView>(R.id.input).text = id
        a.findViewById<View>(R.id.btnParse).performClick()
        TestNet.waitUntil { a.text(R.id.status).startsWith("解析成功") }
    }
    private fun MainActivity.text(v: Int) = findViewById<TextView>(v).text.toString()
    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.historyList)
    /**
     * The first row is the entry put last, as the history test relies on.
     */
    private fun MainActivity.row() = rows().getChildAt(0).findViewById<TextView>(R.id.hStatus).text.toString()
    /** Does what Android does with the intent that enqueue or the notification sent. */
    private fun startService(i: Intent = shadowOf(app).nextStartedService) =
        Robolectric.buildService(DownloadService::class.java, i).create().startCommand(0, 1)
    /**
     * Progress is posted under id 1001 and the result under 1002.
     */
    private fun notif(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    private fun notifText(id: Int) = notif(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
    /**
     * An entry whose key is also its title, with message equal to status, uris as strings,
     * platform DOUYIN and the post link.
     */
    private fun entry(key: String, status: String, uris: List<Uri> = emptyList()) = History.Entry(key, id, key, "甲", false, 0,
        status, status, uris.map { it.toString() }.toMutableList(), null, "DOUYIN", link)

    @Test
    fun videoDownloadsToGalleryWithProgress() {
        // 300,000 bytes at 32,768 per 200 ms takes about 2 s, so progress shows before the end.
        serve(video) { media(mp4(300_000)).throttleBody(32_768, 200, TimeUnit.MILLISECONDS) }
        val a = parsed()
        a.findViewById<View>(R.id.btnDownload).performClick()
        startService()
        // The screen and the progress notification must both show progress at the same time.
        TestNet.waitUntil { a.text(R.id.dlText).startsWith("下载视频") && notifText(1001).startsWith("下载视频") }
        assertEquals(a.text(R.id.dlText), a.row())
        TestNet.waitUntil { a.text(R.id.btnDownload) == "再次下载" }
        assertEquals("已保存到 相册/Movies/拾影", a.text(R.id.dlText))
        assertEquals("已保存到 相册/Movies/拾影", a.row())
        assertEquals("测试：已保存到 相册/Movies/拾影", notifText(1002))
        val e = History.all(app).single()
        assertEquals("done", e.status)
        val bytes = app.contentResolver.openInputStream(History.firstUri(e)!!)!!.use { it.readBytes() }
        assertEquals(300_000, bytes.size)
        assertEquals("ftyp", String(bytes, 4, 4))
        // The name is built from author, desc and id, with the mp4 extension.
        assertEquals(listOf("甲-测试-$id.mp4"), names())
    }

    @Test
    fun albumWithLivePhotoSavesEachFileAndReportsPartial() {
        fun img(n: Int, live: String = "") = "{\"url_list\":[\"https://media.test/$n.jpg\"]$live}"
        // The first image also carries the video block, which makes it a live photo; /2.jpg
        // answers 404.
        serve("\"images\":[${img(1, ",$video")},${img(2)},${img(3)}]") { p ->
            if (p == "/2.jpg") MockResponse().setResponseCode(404) else if (p == "/v.mp4") media(mp4(30_000)) else media(ByteArray(500), "image/jpeg")
        }
        val a = parsed()
        assertEquals("下载全部图片和实况（3 张）", a.text(R.id.btnDownload))
        a.findViewById<View>(R.id.btnDownload).performClick()
        startService()
        TestNet.waitUntil { a.text(R.id.btnDownload) == "再次下载" }
        // Four files in all (three images plus one live video), and the 404 one fails, so the
        // status is partial.
        assertEquals("已保存 3/4 个文件，1 个失败", a.text(R.id.dlText))
        assertEquals("partial", History.all(app).single().status)
        // The live video is named -1-实况 and the images by position; number 2 is missing.
        assertEquals(listOf("甲-测试-$id-1-实况.mp4", "甲-测试-$id-1.jpg", "甲-测试-$id-3.jpg"), names())
    }

    @Test
    fun cancelButtonStopsTheRunningDownloadAndRollsBack() {
        serve(video, slow)
        val a = parsed()
        val btn = a.findViewById<TextView>(R.id.btnDownload)
        btn.performClick()
        startService()
        TestNet.waitUntil { a.text(R.id.dlText).startsWith("下载视频") }
        // The partial file is already in MediaStore while the download runs.
        assertEquals(1, names().size)
        // A second click on the same button cancels; it stays disabled and reads 正在取消… until the
        // service has rolled back.
        btn.performClick()
        assertEquals("正在取消…", btn.text.toString())
        assertFalse(btn.isEnabled)
        TestNet.waitUntil { btn.isEnabled }
        assertEquals("下载视频（无水印）", btn.text.toString())
        assertEquals("已取消下载", a.text(R.id.dlText))
        assertEquals("cancelled", History.all(app).single().status)
        // The rollback removed the partial file.
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun notificationCancelActionStopsTheDownload() {
        serve(video, slow)
        val a = parsed()
        a.findViewById<View>(R.id.btnDownload).performClick()
        startService()
        TestNet.waitUntil { notifText(1001).startsWith("下载视频") }
        // The first notification action holds a PendingIntent; its saved intent is handed to the
        // service as a second start command.
        val cancel = shadowOf(notif(1001).actions[0].actionIntent).savedIntent
        assertEquals(DownloadService.ACTION_CANCEL, cancel.action)
        startService(cancel)
        TestNet.waitUntil { a.text(R.id.dlText) == "已取消下载" }
        assertEquals("已取消下载：测试", notifText(1002))
        assertEquals("已取消下载", a.row())
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun waitingJobIsRemovedAtOnce() {
        serve(video, slow)
        val a = parsed()
        val btn = a.findViewById<TextView>(R.id.btnDownload)
        btn.performClick()   // queued; the service has not started yet
        // Cancelling before the service runs needs no service start; one looper idle settles it.
        btn.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已取消下载", a.text(R.id.dlText))
        assertEquals("下载视频（无水印）", btn.text.toString())
        assertEquals("已取消下载", a.row())
        assertEquals("cancelled", History.all(app).single().status)
        // The cancelled waiting job is removed from active.
        assertEquals(emptySet<String>(), DownloadService.active)

        btn.performClick()   // queued again; cancelling all cancels it the same way
        // cancelAll treats a queued job the same way.
        DownloadService.cancelAll(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("下载视频（无水印）", btn.text.toString())
        assertEquals(setOf("cancelled"), History.all(app).map { it.status }.toSet())
        assertEquals(emptySet<String>(), DownloadService.active)
    }

    @Test
    fun historyRowsOpenReparseCopyDeleteAndClear() {
        // Media requests answer 404; the reparse needs only the share page.
        serve(video) { MockResponse().setResponseCode(404) }
        // Creates a real MediaStore file through Saver's open, close and finish, and returns its
        // uri.
        fun saved() = Saver.open(app, "h", "video/mp4", true).also { it.out.close(); Saver.finish(app, it.uri) }.uri
        val file = saved()
        // A second file is discarded at once, so the cancelled entry points at a uri that no
        // longer exists.
        val gone = saved().also { Saver.discard(app, it) }
        History.put(app, entry("cancelled", "cancelled", listOf(gone)))
        History.put(app, entry("done", "done", listOf(file)))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = a.rows()
        // Row 0 is the done entry; clicking it opens the file with ACTION_VIEW and the video type.
        rows.getChildAt(0).performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(file, view.data)
        assertEquals("video/mp4", view.type)
        // Clicking the cancelled row, whose file was discarded, puts its link back into the input
        // and parses it.
        rows.getChildAt(1).performClick()
        assertEquals(link, a.text(R.id.input))
        TestNet.waitUntil { a.text(R.id.status) == "解析成功（抖音）" }

        rows.getChildAt(1).performLongClick()
        // In the long-click menu, item 2 copies the link to the clipboard and item 3 deletes the
        // entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals(link, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        rows.getChildAt(1).performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        assertEquals(listOf("done"), History.all(app).map { it.key })
        assertEquals(1, rows.childCount)

        a.findViewById<View>(R.id.btnClearHistory).performClick()
        // Clearing the history asks for confirmation first; idling the looper runs the clear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, rows.childCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.historyEmpty).visibility)
        assertEquals(emptyList<History.Entry>(), History.all(app))
    }

    @Test
    fun startMarksRunningEntriesThatAreNotActiveAsInterrupted() {
        // Both entries claim running, but only live is in DownloadService.active when App.onCreate
        // runs.
        History.put(app, entry("stale", "running"))
        History.put(app, entry("live", "running"))
        DownloadService.active.add("live")
        // onCreate is called again to rerun the startup check; the finally keeps active clean for
        // other tests.
        try { (app as App).onCreate() } finally { DownloadService.active.remove("live") }
        val m = History.all(app).associate { it.key to "${it.status} ${it.message}" }
        assertEquals(mapOf("live" to "running running", "stale" to "failed 下载被中断"), m)
    }
}
