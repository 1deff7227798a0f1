/*
 * Robolectric tests for the in-app update flow: a mock HTTP server installed through TestNet
 * answers every request by calling the swappable serve lambda, and tests drive MainActivity's
 * banner and menu, then read the resulting dialogs, toasts and started intents. Updater keeps
 * static state (pendingApk, waitingInstallPermission, downloading, lastApk) that outlives each
 * test, so setup clears it before anything runs. The download and install tests also check files
 * under the app cache directory. The final test checks the pure rules in UpdateSources and
 * Updater.describe without any network.
 */
package com.syvitra.shiying

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.syvitra.shiying.ParseUi.menu
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import com.syvitra.shiying.UpdateSources.HttpError
import com.syvitra.shiying.UpdateSources.Kind

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Counts version.json fetches only, so a test can tell a fresh request from a cached check
     * result.
     */
    private val hits = AtomicInteger()
    /**
     * The handler given to TestNet.install reads this var on every request, so a test can reassign
     * it mid-run to change what the server returns.
     */
    private var serve: (RecordedRequest) -> MockResponse = { TestNet.html("", 404) }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Where a finished download lands; the partial download uses the same path plus ".part".
     */
    private val apkFile get() = File(app.cacheDir, "update/shiying-update.apk")

    @Before fun on() {
        // These statics keep their values between tests, and a leftover pending APK or permission
        // flag would change how MainActivity behaves.
        Updater.pendingApk = null; Updater.waitingInstallPermission = false
        TestNet.install { serve(it) }; TestNet.jvmProxy(true)
    }

    @After fun off() { TestNet.jvmProxy(false) }

    /**
     * Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters, the form
     * site writes into sha256.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The update server: version.json says [code]; the APK is [apk]; [slow] trickles it. */
    private fun site(code: Int, apk: ByteArray, sha: String = sha(apk), slow: Boolean = false) = { r: RecordedRequest ->
        when {
            // Only paths with a "?t=" query match here, so a version request without that
            // parameter gets the 404 branch.
            r.path!!.startsWith("/version.json?t=") -> { hits.incrementAndGet()
                TestNet.html("""{"versionCode":$code,"versionName":"$code.0","apk":"app.apk","sha256":"$sha"}""") }
            // When slow, the body arrives 4096 bytes per 50 ms, so the 300,000-byte APK takes
            // about 74 chunks (about 3.7 s), long enough to cancel while it is still downloading.
            r.path == "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                .apply { if (slow) throttleBody(4096, 50, TimeUnit.MILLISECONDS) }
            else -> TestNet.html("", 404)
        }
    }

    private fun withBanner(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The banner becomes visible only after the silent check on startup has finished and found
        // a newer version.
        TestNet.waitUntil { a.findViewById<View>(R.id.updateBanner).visibility == View.VISIBLE }
        return a
    }

    /** Taps the banner and waits for the update dialog to end; returns the error text, if any. */
    private fun update(a: MainActivity): String? {
        a.findViewById<View>(R.id.updateBanner).performClick()
        // The dialog is captured before waiting so that a different "latest" dialog afterwards can
        // only be an error dialog shown after it.
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        TestNet.waitUntil { !dlg.isShowing && !Updater.downloading }
        return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== dlg }?.let { shadowOf(it).message.toString() }
    }

    @Test
    fun silentCheckShowsBannerAndCachesFor12h() {
        serve = site(3, byteArrayOf(1))
        val a = withBanner()
        // The banner shows the manifest's versionName, here "3.0" for code 3.
        assertEquals("发现新版本 3.0，点这里更新", a.findViewById<TextView>(R.id.updateBanner).text.toString())
        // A second activity shows the banner again, but hits stays at 1, so the earlier result was
        // reused and not fetched again.
        withBanner()
        assertEquals(1, hits.get())
    }

    @Test
    fun manualCheckExplainsEachOutcome() {
        // Online: Robolectric's default network has no capabilities, which Updater counts as offline.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Adding the INTERNET capability makes the check count the device as online, so outcomes
        // are told apart by server response and not reported as no network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun check(s: (RecordedRequest) -> MockResponse): String {
            serve = s
            a.menu(1)
            val wait = ShadowAlertDialog.getLatestAlertDialog()
            TestNet.waitUntil { !wait.isShowing }
            val d = ShadowAlertDialog.getLatestAlertDialog()
            // If the waiting dialog is still the latest one, the outcome went to a toast;
            // otherwise a new dialog carries it.
            return if (d === wait) ShadowToast.getTextOfLatestToast() else shadowOf(d).message.toString()
        }
        // Version code 2 is not newer than the app, so the result is a toast quoting versionName.
        assertEquals("已是最新版本（2.0）", check(site(2, byteArrayOf(1))))
        assertTrue(check { TestNet.html("", 404) }.startsWith("更新服务器未上线（HTTP 404）"))
        // Truncated JSON is reported as a format error, not as a network failure.
        assertEquals("更新服务器上的版本信息格式错误", check { TestNet.html("{\"versionCode\":") })
        // Binding port 0 picks a free port, which is closed right away, so pointing the HTTPS
        // proxy at it gets connections refused.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString()) // nothing listens there
        assertTrue(check { TestNet.html("", 404) }.startsWith("网络被拦截"))
    }

    @Test
    fun downloadRejectsBadPackagesAndCancels() {
        val bytes = ByteArray(300_000) { it.toByte() }
        // The hash of other bytes forces a mismatch; afterwards the whole update directory must be
        // empty, with no .part file left behind.
        serve = site(3, bytes, sha = sha(byteArrayOf(9)))
        val a = withBanner()
        assertEquals("安装包校验失败（SHA-256 不一致），已删除", update(a))
        assertTrue(apkFile.parentFile!!.list()!!.isEmpty())

        serve = site(3, bytes)
        // The hash now matches, but the bytes are not an APK the package manager can parse, so it
        // is rejected and deleted.
        assertEquals("安装包无效", update(a))
        assertFalse(apkFile.exists())

        serve = site(3, bytes, slow = true)
        a.findViewById<View>(R.id.updateBanner).performClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        val part = File(apkFile.path + ".part")
        // Waiting for data in the .part file proves the download is under way before it is
        // cancelled.
        TestNet.waitUntil { part.length() > 0 }
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestNet.waitUntil { !Updater.downloading }
        assertFalse(part.exists())
        // A cancel opens no new dialog, unlike the failures above.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === dlg)
    }

    @Test
    fun installAsksForUnknownSourcesThenCommitsASession() {
        val bytes = ByteArray(1000) { 7 }
        serve = site(3, bytes)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        TestNet.waitUntil { a.findViewById<View>(R.id.updateBanner).visibility == View.VISIBLE }
        // Makes the package manager parse the downloaded file as this app at version 3, so it
        // passes the package check.
        shadowOf(a.packageManager).setPackageArchiveInfo(apkFile.absolutePath,
            PackageInfo().apply { packageName = a.packageName; longVersionCode = 3 })
        // Without install permission, Updater should send the user to settings and keep the APK
        // pending, not open a session.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
        val finished = mutableListOf<Boolean>()
        a.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))

        assertNull(update(a))
        TestNet.waitUntil { Updater.waitingInstallPermission }
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.syvitra.shiying", settings.dataString)
        assertTrue(apkFile.exists())
        // No session has finished while permission is still missing.
        assertTrue(finished.isEmpty())

        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // Resuming the activity after permission is granted triggers the pending install; the
        // session commits, pendingApk is cleared and lastApk keeps the file.
        ctl.pause().resume()
        TestNet.waitUntil { finished == listOf(true) }
        assertNull(Updater.pendingApk)
        assertEquals(apkFile, Updater.lastApk)
    }

    @Test
    fun installReceiverHandlesStatuses() {
        // Calls the receiver directly with a status intent, as the installer would deliver it.
        fun receive(status: Int, extra: Intent.() -> Unit = {}) = UpdateInstallReceiver().onReceive(app,
            Intent(Updater.ACTION_INSTALL_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // NEW_TASK is required because the confirm activity is started from the application
        // context, not from an activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        receive(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("已取消安装", ShadowToast.getTextOfLatestToast())

        // With lastApk present, a storage failure falls back to opening the APK through the
        // FileProvider content URI.
        Updater.lastApk = apkFile.apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        receive(PackageInstaller.STATUS_FAILURE_STORAGE)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.syvitra.shiying.fileprovider/update/shiying-update.apk", view.dataString)
        assertEquals("application/vnd.android.package-archive", view.type)

        // Once the APK is gone, a generic failure only shows a toast that includes the status
        // message, and nothing is started.
        apkFile.delete()
        receive(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "x") }
        assertEquals("安装失败：x", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun sourceRules() {
        // URLs split on commas, spaces and newlines; http ones are dropped and duplicates keep
        // their first position.
        assertEquals(listOf("https://a.test/v.json", "https://c.test/v.json"), UpdateSources.manifestUrls(
            "https://a.test/v.json, http://b.test/v.json\nhttps://a.test/v.json https://c.test/v.json"))
        // The relative path is resolved under the manifest's directory, with the space and
        // non-ASCII characters percent-encoded; the http mirror is dropped.
        assertEquals(listOf("https://u.test/d/b%20%E6%96%B0/x.apk", "https://m.test/x.apk"), UpdateSources.apkUrls(
            "https://u.test/d/version.json", "/b 新/x.apk", listOf("http://m.test/x.apk", "https://m.test/x.apk")))
        // An absolute APK URL that also appears as a mirror is listed only once.
        assertEquals(listOf("https://m.test/x.apk"),
            UpdateSources.apkUrls("https://u.test/v.json", "https://m.test/x.apk", listOf("https://m.test/x.apk")))

        assertEquals(listOf(Kind.NOT_PUBLISHED, Kind.SERVER, Kind.BLOCKED, Kind.BLOCKED, Kind.OTHER, Kind.BAD),
            listOf(HttpError(410), HttpError(502), SocketTimeoutException(), IOException("Connection reset"),
                IOException("odd"), JSONException("x")).map(UpdateSources::kindOf))

        fun sum(vararg e: Throwable) = UpdateSources.summarize(e.toList(), true)
        // When offline, every error sums up as NO_NETWORK.
        assertEquals(Kind.NO_NETWORK, UpdateSources.summarize(listOf(HttpError(404)), false).first)
        // Across several errors, a 404, bad data or an HTTP 5xx outranks timeouts and DNS
        // failures; timeouts plus DNS failures together count as BLOCKED.
        assertEquals(Kind.NOT_PUBLISHED, sum(SocketTimeoutException(), HttpError(404)).first)
        assertEquals(Kind.BAD, sum(SocketTimeoutException(), JSONException("x")).first)
        assertEquals(Kind.SERVER to "更新服务器出错（HTTP 503），请稍后再试", sum(UnknownHostException(), HttpError(503)))
        assertEquals(Kind.BLOCKED, sum(UnknownHostException(), SocketTimeoutException()).first)

        // describe returns a short code paired with a user message; the message names the
        // exception class and its text.
        assertEquals(listOf("notfound", "http", "timeout", "dns", "network", "bad"),
            listOf(HttpError(404), HttpError(500), SocketTimeoutException(), UnknownHostException(),
                IOException("boom"), JSONException("x")).map { Updater.describe(it).first })
        assertEquals("网络错误：IOException（boom）", Updater.describe(IOException("boom")).second)
    }
}
