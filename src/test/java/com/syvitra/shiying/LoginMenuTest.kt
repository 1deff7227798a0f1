/*
 * Drives MainActivity and BrowserActivity under Robolectric to check the login chooser, the
 * in-browser login detected through CookieManager cookies, logout for one platform or all, and the
 * menu's quality, help and about entries. Each test builds a fresh activity, clicks views, and
 * reads the newest AlertDialog and Toast through Robolectric shadows, so every dialog assertion
 * refers to whatever was shown last. Cookies written with CookieManager decide login state.
 * Cookies.export turns them into a Netscape cookie file that YtdlpSupport.infoOptions passes on
 * after --cookies.
 */
package com.syvitra.shiying

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast

/** Jobs 13 (logins, chooser, logout, cookies for the engine) and 14 (the ⋮ menu). */
@RunWith(RobolectricTestRunner::class)
class LoginMenuTest {
    /**
     * Declared as a getter, so each access calls CookieManager.getInstance() again instead of
     * keeping a value from construction.
     */
    private val cm get() = CookieManager.getInstance()
    /**
     * Position of BILIBILI in the login chooser, whose items follow Platform.loginable order
     * (checked below), so this is the item to click for that platform.
     */
    private val bili = Platform.loginable.indexOf(Platform.BILIBILI)

    // The silent update check answers from its 12 h cache, so no request leaves the test.
    @Before fun noUpdateCheck() = Kv.set(RuntimeEnvironment.getApplication(), "upd_last_check", "${System.currentTimeMillis()}")

    /**
     * Both helpers return only the most recent dialog or toast, so each call must come right after
     * the click that shows it; an earlier dialog cannot be reached through them.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun loginInBrowserAndHandCookiesToEngine() {
        // setup() takes the activity through create, start and resume, so the login button already
        // shows its logged-out label before any click.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        val btn = a.findViewById<TextView>(R.id.btnLogin)
        assertEquals("登录", btn.text.toString())
        btn.performClick()
        assertEquals(Platform.loginable.map { it.label }, shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(bili)

        // The intent MainActivity started after the chooser click is fed to a new BrowserActivity,
        // whose WebView must then have loaded the platform's loginUrl.
        val b = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals(Platform.BILIBILI.loginUrl, shadowOf(b.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        // The first press comes before any cookie exists, so it must only toast that no login was
        // found; after SESSDATA is set, the second press succeeds and finishes the browser.
        b.findViewById<View>(R.id.done).performClick()
        assertEquals("尚未检测到哔哩哔哩登录", toast())
        cm.setCookie("https://www.bilibili.com/", "SESSDATA=s3cr; Path=/")
        b.findViewById<View>(R.id.done).performClick()
        assertEquals("已登录哔哩哔哩，之后解析会自动使用登录状态", toast())
        assertTrue(b.isFinishing)
        // The label is read after a pause and resume, so the main screen is expected to refresh
        // login state on resume.
        c.pause().resume()
        assertEquals("账号", btn.text.toString())

        // Expected Netscape line: domain .bilibili.com, subdomains TRUE, path /, secure TRUE, an
        // expiry the test leaves open, then name and value, e.g. ending in SESSDATA, tab, s3cr.
        val f = Cookies.export(a, Platform.BILIBILI)!!
        assertTrue(f.readText(), f.readText().startsWith("# Netscape HTTP Cookie File\n.bilibili.com\tTRUE\t/\tTRUE\t"))
        assertTrue(f.readText().endsWith("\tSESSDATA\ts3cr\n"))
        // The cookie file path must be the argument right after --cookies.
        val opts = YtdlpSupport.infoOptions(Platform.BILIBILI, Engine.quality(a), f.absolutePath)
        assertEquals(f.absolutePath, opts[opts.indexOf("--cookies") + 1])
        // A platform with no stored cookies exports null, not an empty file.
        assertNull(Cookies.export(a, Platform.WEIBO))
    }

    @Test
    fun logoutOnePlatformThenAll() {
        // Cookies for two platforms are set before the activity starts, so it opens already logged
        // in.
        cm.setCookie("https://www.bilibili.com/", "SESSDATA=s3cr")
        cm.setCookie("https://m.weibo.cn/", "SUB=w")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val btn = a.findViewById<TextView>(R.id.btnLogin)
        assertEquals("账号", btn.text.toString())
        btn.performClick()
        assertEquals("哔哩哔哩（已登录）", shadowOf(dialog()).items[bili].toString())
        // Choosing a logged-in platform opens a second dialog whose item 1 is that platform's
        // logout action.
        shadowOf(dialog()).clickOnItem(bili)
        assertEquals("退出哔哩哔哩登录", shadowOf(dialog()).items[1].toString())
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("已退出哔哩哔哩登录", toast())
        // Robolectric's cookie store ignores Max-Age=0: the expired cookie stays with an empty value.
        assertEquals("SESSDATA=", cm.getCookie("https://www.bilibili.com/"))
        // Logging out of one platform leaves the other platform's cookie untouched.
        assertEquals("SUB=w", cm.getCookie("https://m.weibo.cn/"))

        // menu(2) is the logout-all entry; its confirmation's positive button logs out, and the
        // main looper must be idled before the toast and the label change appear.
        assertEquals("退出全部登录", a.menu(2)!!.title.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已退出", toast())
        assertEquals("登录", btn.text.toString())
        assertFalse(Platform.loginable.any { Cookies.isLoggedIn(it) })
        // With nobody logged in, menu(2) is expected to give null, so the entry is gone.
        assertNull(a.menu(2))
    }

    @Test
    fun menuQualityHelpAndAbout() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reads the value after -S, the format sort built from the stored quality: the default
        // gives res:1080, and "best" turns that term into plain res.
        fun sort() = YtdlpSupport.infoOptions(Platform.YOUTUBE, Engine.quality(a), null)
            .let { it[it.indexOf("-S") + 1] }
        assertEquals("res:1080,vcodec:h264,acodec:aac,ext:mp4:m4a", sort())
        assertEquals("下载画质：最高 1080p", a.menu(6)!!.title.toString())
        // The quality dialog marks the current choice, item 0 by default; clicking item 1 must
        // close it and store "best".
        val q = dialog()
        assertEquals(0, q.listView.checkedItemPosition)
        shadowOf(q).clickOnItem(1)
        assertFalse(q.isShowing)
        assertEquals("已设置，重新解析后生效", toast())
        assertEquals("best", Engine.quality(a))
        assertEquals("res,vcodec:h264,acodec:aac,ext:mp4:m4a", sort())
        assertEquals("下载画质：最高画质", a.menu(6)!!.title.toString())
        // Reopening shows item 1 checked, so the choice persists.
        assertEquals(1, dialog().listView.checkedItemPosition)

        // menu(3) opens the help dialog; menu(4) gives the about item, whose title carries the
        // version name and whose message holds the version code on its own line.
        a.menu(3)
        assertEquals("使用说明", shadowOf(dialog()).title.toString())
        assertTrue(shadowOf(dialog()).message.startsWith("1. 在 App 里点「分享」"))
        assertEquals("关于 拾影 2.0", a.menu(4)!!.title.toString())
        assertEquals("拾影 2.0", shadowOf(dialog()).title.toString())
        assertTrue(shadowOf(dialog()).message.contains("版本号 2\n"))
    }
}
