/*
 * Hosts a WebView in one of two modes, chosen by an intent extra that the companion's login and
 * capture factories set. In capture mode a WebCapture drives the page and reports events. A Got
 * event stores the post in the static captured field, sets RESULT_OK and finishes, so the caller
 * reads captured once the result arrives. In login mode the platform's login page loads, and the
 * hint is rechecked against Cookies.isLoggedIn after each page finishes. Cookies are flushed on
 * done and in onDestroy so login state persists.
 */
package com.syvitra.shiying

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

/** 通用内置浏览器，内嵌系统 WebView。两种用法：
 *  - login：登录所选平台，登录状态保存在 WebView 的 Cookie 里供解析使用
 *  - capture：网页模式解析，打开作品页抓取结果，捕获后自动返回 */
class BrowserActivity : ComponentActivity() {
    private lateinit var web: WebView
    private lateinit var hint: TextView
    private var capture: WebCapture? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        web = findViewById(R.id.web)
        hint = findViewById(R.id.hint)
        val titleView = findViewById<TextView>(R.id.title)
        // A missing mode, and any mode other than capture, runs the login branch below.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: "login"
        // 要登录哪个平台、打开哪个网站
        val platform = Platform.byName(intent.getStringExtra(EXTRA_PLATFORM)) ?: Platform.DOUYIN

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.done).setOnClickListener {
            if (mode == "login") {
                val ok = Cookies.isLoggedIn(platform)
                Toast.makeText(this, if (ok) "已登录${platform.label}，之后解析会自动使用登录状态"
                                    else "尚未检测到${platform.label}登录", Toast.LENGTH_SHORT).show()
            }
            // Flushing before finishing writes cookies to storage, so later parsing sees the login
            // state.
            CookieManager.getInstance().flush()
            finish()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through the WebView's page history before it closes the activity.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        if (mode == "capture") {
            // Without an id there is nothing to open; return skips the rest of onCreate after
            // finish.
            val id = intent.getStringExtra(EXTRA_ID) ?: run { finish(); return }
            val isImages = intent.getBooleanExtra(EXTRA_IMAGES, false)
            titleView.text = "网页模式解析"
            hint.text = "正在像普通浏览一样打开作品。如出现验证码或登录框，请在下方完成，拿到视频后会自动返回。"
            // Clearing first stops a caller from reading a post left over from an earlier capture
            // if this one is abandoned.
            captured = null
            val cap = WebCapture(web, id) { ev ->
                when (ev) {
                    is WebCapture.Event.Got -> { captured = ev.post; setResult(RESULT_OK); finish() }
                    is WebCapture.Event.Captcha -> hint.text = "请完成下方的安全验证，完成后会自动继续。"
                    is WebCapture.Event.Status -> hint.text = ev.text
                }
            }
            cap.start("https://www.douyin.com/${if (isImages) "note" else "video"}/$id")
            // Kept so onDestroy can stop the capture.
            capture = cap
        } else {
            titleView.text = "登录${platform.label}"
            hint.text = if (Cookies.isLoggedIn(platform))
                "当前已登录${platform.label}。登录状态只保存在本机，用于解析需要登录才能看的内容。"
            else (if (platform == Platform.DOUYIN) "点网页右上角「登录」，用手机验证码登录即可（只需一次）。" else "在下方网页里登录${platform.label}（只需一次）。") +
                 "登录状态只保存在本机，不是必需的：只有提示需要登录时才用得上。"
            WebCapture.configure(web, platform.desktopLogin)
            web.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    // Returning true cancels the load, so only http and https pages open inside
                    // the WebView, and a URL with no scheme is blocked too.
                    val s = req.url.scheme ?: return true
                    return s != "http" && s != "https"
                }
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    findViewById<View>(R.id.loading).visibility = View.VISIBLE
                }
                override fun onPageFinished(view: WebView, url: String) {
                    findViewById<View>(R.id.loading).visibility = View.GONE
                    if (Cookies.isLoggedIn(platform))
                        hint.text = "✓ 已登录${platform.label}。点右上角「完成」返回。"
                }
            }
            // Falls back to the Douyin home page when the platform has no login URL.
            web.loadUrl(platform.loginUrl ?: "https://www.douyin.com/")
        }
    }

    override fun onDestroy() {
        capture?.stop()
        runCatching { CookieManager.getInstance().flush() }
        (web.parent as? ViewGroup)?.removeView(web)
        // The WebView is removed from its parent on the line above before it is destroyed.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_ID = "id"
        const val EXTRA_IMAGES = "images"
        const val EXTRA_PLATFORM = "platform"

        /** 网页模式浏览器带回的解析结果。 */
        @Volatile var captured: Post? = null

        fun login(ctx: Context, platform: Platform = Platform.DOUYIN): Intent =
            Intent(ctx, BrowserActivity::class.java)
                .putExtra(EXTRA_MODE, "login")
                .putExtra(EXTRA_PLATFORM, platform.name)
        fun capture(ctx: Context, id: String, images: Boolean): Intent =
            Intent(ctx, BrowserActivity::class.java)
                .putExtra(EXTRA_MODE, "capture")
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_IMAGES, images)
    }
}
