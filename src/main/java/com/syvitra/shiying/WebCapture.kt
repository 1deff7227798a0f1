/*
 * Loads a page in a caller-supplied WebView and collects one post from it through three channels.
 * An injected script forwards matching fetch/XHR response bodies. A 1.5 s poll reads the title,
 * the embedded render or router data and the video element sources. Intercepted request URLs that
 * match video patterns are also collected. Bridge and intercept callbacks are reposted to the main
 * handler, so the shared fields are read and written there. JSON is tried first with
 * Parser.fromWebDetail and then with a depth-limited search, and a video-URL-only fallback fires 6
 * s after the first URL appears. The first deliver sets done and clears pending callbacks, so at
 * most one Got event is emitted.
 */
package com.syvitra.shiying

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject

/**
 * When wantId is null, the deep search accepts any post id, and the video-only fallback builds an
 * id from the current time instead.
 */
class WebCapture(
    private val web: WebView,
    private val wantId: String?,
    /** 在主线程回调 */
    private val onEvent: (Event) -> Unit,
) {

    sealed class Event {
        class Status(val text: String) : Event()
        class Got(val post: Post) : Event()
        /** 标题像验证码页 */
        class Captcha(val title: String) : Event()
    }

    /**
     * Every poll, timer and bridge callback goes through this one handler, so
     * removeCallbacksAndMessages(null) on it cancels all pending work of this instance.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by deliver or stop and never reset, so an instance captures at most once; every handler
     * checks it first.
     */
    private var done = false
    /**
     * With the cap of 120 ticks at 1500 ms each, polling stops after 180 s even if nothing was
     * found.
     */
    private var polls = 0
    private val videoUrls = LinkedHashSet<String>()   // 网络层捕获到的视频地址（直链，不是 blob）
    /**
     * Never cleared, so only one fallback timer is ever armed; URLs added later still count
     * because the set is read when the timer fires.
     */
    private var videoOnlyScheduled = false
    private var pageTitle = ""

    /**
     * JavascriptInterface methods run on a WebView background thread, which is why both hand their
     * work to the main handler; the url argument of onJson is not used.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun onJson(url: String, text: String) { main.post { handleJson(text) } }

        @JavascriptInterface
        fun onPoll(json: String) { main.post { handlePoll(json) } }
    }

    /**
     * The interface and the hook are registered before loadUrl, so the page can call ShiYing from
     * its first scripts.
     */
    fun start(url: String) {
        configure(web)
        web.addJavascriptInterface(Bridge(), "ShiYing")
        // With document-start support, the hook runs before page scripts, but only on the listed
        // origins; otherwise it is injected at page start and finish, where early requests may
        // already be gone, and the window.__shiying guard prevents double wrapping.
        val docStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (docStart) {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(
                    web,
                    HOOK_JS,
                    setOf("https://*.douyin.com", "https://douyin.com", "https://*.iesdouyin.com"),
                )
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(v: WebView, u: String?, f: Bitmap?) {
                if (!docStart) v.evaluateJavascript(HOOK_JS, null)
            }
            override fun onPageFinished(v: WebView, u: String?) {
                if (!docStart) v.evaluateJavascript(HOOK_JS, null)
                // Gives an immediate poll when a load finishes, in addition to the 1.5 s timer.
                poll()
            }
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                // A missing scheme or any non-http(s) scheme returns true, so the WebView does not
                // navigate there; http and https return false and load normally.
                val scheme = req.url.scheme ?: return true
                return scheme != "http" && scheme != "https"
            }
            // Runs off the main thread; returning null always lets the WebView fetch the resource
            // itself, so only the URL is observed.
            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
                // 网络层抓视频地址，排除音频和 /obj/ 资源
                val u = req.url.toString()
                if (VIDEO_URL.containsMatchIn(u) &&
                    !u.contains(".mp3") && !u.contains("/obj/") && !u.contains(".m4a")
                ) {
                    // done is checked when the posted block runs on main, not when the request is
                    // seen.
                    main.post {
                        if (!done) { videoUrls.add(u); scheduleVideoOnly() }
                    }
                }
                return null
            }
        }
        web.loadUrl(url)
        schedulePolls()
    }

    /** 每 1.5 秒取一次页面数据 */
    private fun schedulePolls() {
        // The runnable re-posts itself, so the chain ends on done, on the 120-tick cap, or when
        // the handler is cleared.
        val tick = object : Runnable {
            override fun run() {
                if (done) return
                poll()
                polls++
                if (polls < 120) main.postDelayed(this, 1500) // 最多约 3 分钟
            }
        }
        main.postDelayed(tick, 1500)
    }

    private fun poll() {
        if (done) return
        // The poll result does not come back through evaluateJavascript; the script reports it
        // through ShiYing.onPoll, which reaches handlePoll.
        runCatching { web.evaluateJavascript(POLL_JS, null) }
    }

    /** 先按详情接口解析，不行再深度搜索。 */
    private fun handleJson(text: String) {
        if (done) return
        // A null from both parsers means the text held no usable post, and the call returns
        // without effect.
        val post = Parser.fromWebDetail(text, wantId) ?: deepFind(text) ?: return
        deliver(post)
    }

    private fun handlePoll(json: String) {
        if (done) return
        // Malformed JSON from the page is ignored for this tick.
        val o = try { JSONObject(json) } catch (e: Exception) { return }

        pageTitle = o.optString("title")
        if (pageTitle.contains("验证码") || pageTitle.contains("验证"))
            // Fires on every poll while the title matches, so the listener can receive repeated
            // Captcha events, up to one every 1.5 s.
            onEvent(Event.Captcha(pageTitle))

        val render = o.optString("render")
        // A JS null in the poll object is read back by optString as the text "null", hence the
        // second check.
        if (render.isNotBlank() && render != "null") {
            // __pace_f 是若干字符串片段；普通 RENDER_DATA 是单个解码后的 JSON。
            fun opensJson(s: String) = s.trimStart().let { it.startsWith("{") || it.startsWith("[") }
            for (chunk in render.split('\n')) {
                // A chunk that opens with { or [ is parsed whole. With "3:{...}" the part after
                // the first colon is used; if there is no colon, or the remainder does not open
                // with { or [, the whole chunk is parsed instead.
                val body = if (opensJson(chunk)) chunk
                    else chunk.substringAfter(':', chunk).takeIf(::opensJson) ?: chunk
                // Each chunk is parsed separately; a chunk that is not JSON fails both parsers and
                // is skipped.
                handleJson(body)
                // Stops at the first chunk that delivers, so later chunks and the router data are
                // not parsed.
                if (done) return
            }
        }
        val router = o.optString("router")
        if (router.isNotBlank() && router != "null") handleJson(router)

        // DOM 里的可播放地址只做兜底候选
        val videos = o.optJSONArray("videos")
        videos?.let {
            for (i in 0 until it.length()) {
                val u = it.optString(i)
                // The poll script already drops blob: sources; this check also drops any other
                // non-http value, and the set removes duplicates.
                if (u.startsWith("http")) { videoUrls.add(u); scheduleVideoOnly() }
            }
        }
    }

    /** 只抓到视频地址时，等 6 秒再以纯视频结果交付。 */
    private fun scheduleVideoOnly() {
        if (videoOnlyScheduled) return
        videoOnlyScheduled = true
        main.postDelayed({
            if (done || videoUrls.isEmpty()) return@postDelayed
            // A title ending in a spaced dash and the site name loses that suffix; a blank result
            // falls back to the default title.
            val title = pageTitle.replace(Regex("""\s*-\s*抖音\s*$"""), "")
                .ifBlank { "抖音视频" }
            deliver(
                Post(
                    wantId ?: ("web" + System.currentTimeMillis()), false,
                    title, "", null, 0,
                    videoUrls.toList(),   // LinkedHashSet 保留请求顺序
                    emptyList(), "网页",
                )
            )
        }, 6000)
    }

    /**
     * Already-queued bridge posts are removed here, and any that arrive later return early on
     * done.
     */
    fun stop() { done = true; main.removeCallbacksAndMessages(null) }

    private fun deliver(p: Post) {
        if (done) return
        // done is set before onEvent, so a capture triggered while the listener runs is ignored.
        done = true
        main.removeCallbacksAndMessages(null)
        onEvent(Event.Got(p))
    }

    // ===== 深度搜索：在任意 JSON 结构里找目标作品 =====

    private fun deepFind(text: String): Post? {
        val root: Any = try {
            // A leading [ selects an array root, and anything else is parsed as an object;
            // unparsable text yields null.
            if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        } catch (e: Exception) {
            return null
        }
        var found: Post? = null
        fun walk(o: Any?, depth: Int) {
            // Depth is capped at 14 levels, and once a match is found the remaining siblings are
            // skipped.
            if (found != null || depth > 14) return
            when (o) {
                is JSONObject -> {
                    // Accepts either the snake-case or camel-case id key.
                    val id = o.optString("aweme_id").ifEmpty { o.optString("awemeId") }
                    if (id.isNotEmpty() && (wantId == null || id == wantId) &&
                        (o.has("video") || o.has("images"))
                    ) {
                        // Snake-case objects go to Parser.fromItem, and others to fromCamel.
                        val p = if (o.has("aweme_id")) Parser.fromItem(o, "网页")
                        else fromCamel(o)
                        // A candidate with no images and no video URLs is rejected, and the walk
                        // continues into its children.
                        if (p != null && (p.isImages || p.videoUrls.isNotEmpty())) { found = p; return }
                    }
                    val it = o.keys(); while (it.hasNext()) walk(o.opt(it.next()), depth + 1)
                }
                is JSONArray -> for (i in 0 until o.length()) walk(o.opt(i), depth + 1)
            }
        }
        walk(root, 0)
        return found
    }

    private fun srcs(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until a.length()) {
            // An element may be an object with src or a plain string; an object without src yields
            // an empty string, which is dropped below.
            val raw = (a.opt(i) as? JSONObject)?.optString("src") ?: a.opt(i)?.toString()
            val u = raw?.let { if (it.startsWith("//")) "https:$it" else it }
            if (u != null && u.startsWith("http")) out.add(u)
        }
        return out
    }

    private fun fromCamel(o: JSONObject): Post {
        val v = o.optJSONObject("video")
        val playUrls = linkedSetOf<String>()
        v?.optJSONArray("bitRateList")?.let { list ->
            (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                .sortedWith(
                    compareByDescending<JSONObject> {
                        // Ranks by the shorter side, so 1080x1920 (1080) comes before 720x1280
                        // (720); when that side is 0, height is used, and bitrate then breaks
                        // ties.
                        val short = minOf(it.optInt("height"), it.optInt("width"))
                        if (short > 0) short else it.optInt("height")
                    }
                        .thenByDescending { it.optLong("bitRate") },
                )
                .forEach { playUrls += srcs(it.optJSONArray("playAddr")) }
        }
        // Top-level playAddr and playApi are added after the ranked entries, and the linked set
        // keeps the first position of any duplicate.
        playUrls += srcs(v?.optJSONArray("playAddr"))
        v?.optString("playApi")?.takeIf { it.isNotBlank() }?.let {
            playUrls.add(if (it.startsWith("//")) "https:$it" else it)
        }
        val imgs = o.optJSONArray("images")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                val im = arr.optJSONObject(idx) ?: return@mapNotNull null
                // Non-webp URLs move ahead of webp ones; the sort is stable, so order within each
                // group is kept.
                val urls = srcs(im.optJSONArray("urlList")).sortedBy { if (it.contains(".webp")) 1 else 0 }
                if (urls.isEmpty()) null
                else ImageItem(
                    urls,
                    srcs(im.optJSONObject("video")?.optJSONArray("playAddr")),
                )
            }
        } ?: emptyList()
        // If authorInfo is present but has no nickname, optString gives an empty string, and
        // author is not consulted.
        val author = o.optJSONObject("authorInfo")?.optString("nickname")
            ?: o.optJSONObject("author")?.optString("nickname")
            ?: ""
        val cover = v?.optString("originCover")?.ifBlank { null } ?: v?.optString("cover")
        var dur = v?.optLong("duration") ?: 0L
        // Values from 1 to 999 are taken as seconds, so 15 becomes 15000; 0 and values of 1000 or
        // more stay unchanged.
        if (dur in 1..999) dur *= 1000   // 秒 → 毫秒
        // An image post uses its first image as the cover, has duration 0 and no video URLs.
        return Post(
            o.optString("awemeId"),
            imgs.isNotEmpty(),
            o.optString("desc"),
            author,
            if (imgs.isNotEmpty()) imgs.first().urls.first()
            else cover?.let { if (it.startsWith("//")) "https:$it" else it },
            if (imgs.isNotEmpty()) 0L else dur,
            if (imgs.isNotEmpty()) emptyList() else playUrls.toList(),
            imgs,
            "网页",
        )
    }

    /**
     * VIDEO_URL matches anywhere in a URL. HOOK_JS forwards bodies longer than 80 characters from
     * matching URLs, reading fetch responses through clone() so the page still gets the body.
     * POLL_JS falls back to __pace_f entries joined by newlines only when neither render nor
     * router data is found.
     */
    companion object {
        /** 网络层兜底：识别视频地址。 */
        private val VIDEO_URL = Regex(
            """(douyinvod\.com|zjcdn\.com|bytecdn\.cn|/aweme/v1/play/|mime_type=video_mp4|\.mp4(\?|$))""",
        )

        /** 在页面脚本跑之前注入：拦截 fetch / XMLHttpRequest，把作品 JSON 回传给 Kotlin。 */
        val HOOK_JS = """
            (function(){ if(window.__shiying)return; window.__shiying=1;
             function want(u){u=String(u||'');return /aweme\/v1\/web\/aweme\/detail|aweme\/v1\/web\/multi\/aweme|\/aweme\/detail|slidesinfo|aweme\/v1\/web\/aweme\/post|aweme\/v2\/web\/module\/feed|aweme\/v1\/web\/tab\/feed/.test(u);}
             function send(u,t){try{if(t&&t.length>80)ShiYing.onJson(String(u),String(t));}catch(e){}}
             try{var of=window.fetch; if(of){window.fetch=function(i,o){var u=(i&&i.url)||i; var p=of.apply(this,arguments); try{if(want(u))p.then(function(r){try{r.clone().text().then(function(t){send(u,t)})}catch(e){}});}catch(e){} return p;};}}catch(e){}
             try{var oo=XMLHttpRequest.prototype.open, os=XMLHttpRequest.prototype.send;
             XMLHttpRequest.prototype.open=function(m,u){this.__syu=u;return oo.apply(this,arguments);};
             XMLHttpRequest.prototype.send=function(){var x=this; try{if(want(x.__syu))x.addEventListener('load',function(){try{var t=(x.responseType===''||x.responseType==='text')?x.responseText:(x.responseType==='json'?JSON.stringify(x.response):'');send(x.__syu,t);}catch(e){}});}catch(e){} return os.apply(this,arguments);};}catch(e){}
            })();
        """.trimIndent()

        /** 轮询取 RENDER_DATA / 视频 src / 标题 */
        val POLL_JS = """
            (function(){ try{
             var r={title:document.title||'',videos:[],render:null,router:null};
             var vs=document.querySelectorAll('video, video source'); for(var i=0;i<vs.length;i++){var s=vs[i].currentSrc||vs[i].src; if(s&&s.indexOf('blob:')!==0)r.videos.push(s);}
             var rd=document.getElementById('RENDER_DATA'); if(rd&&rd.textContent){try{r.render=decodeURIComponent(rd.textContent)}catch(e){}}
             if(window._ROUTER_DATA){try{r.router=JSON.stringify(window._ROUTER_DATA)}catch(e){}}
             if(!r.render&&!r.router&&window.self&&self.__pace_f){try{var a=[];self.__pace_f.forEach(function(x){if(x&&x[1]&&String(x[1]).indexOf('aweme_id')>=0||String(x&&x[1]).indexOf('awemeId')>=0)a.push(String(x[1]))});if(a.length)r.render=a.join('\n')}catch(e){}}
             ShiYing.onPoll(JSON.stringify(r));
            }catch(e){} })();
        """.trimIndent()

        /** WebView 通用设置。 */
        fun configure(web: WebView, desktop: Boolean = true) {
            web.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Autoplay stays blocked until a user gesture, so capture relies on request and
                // page data rather than playback.
                mediaPlaybackRequiresUserGesture = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                if (desktop) {
                    userAgentString = Net.UA_DESKTOP
                }
            }
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Third-party cookies are enabled only for this WebView instance; the
                // accept-cookie flag applies to the app's shared CookieManager.
                setAcceptThirdPartyCookies(web, true)
            }
        }
    }
}
