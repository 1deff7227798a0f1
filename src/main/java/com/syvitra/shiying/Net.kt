/*
 * Keeps the shared HTTP clients and a helper that fetches a page as text. Every client made by
 * build routes cookies to the replaceable cookieJar field. The lazy media and noRedirect clients
 * are built from whatever api returns on first access and are not rebuilt if clientOverride
 * changes later. fetch sends its request through api, throws on 5xx responses and otherwise
 * returns the status, the final URL and the body.
 */
package com.syvitra.shiying

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 所有 OkHttpClient 共用一只可替换的 cookie 罐。
 */
object Net {
    /**
     * Assigning a new jar affects every client made by build on its next cookie load or save,
     * because their jar reads this field on each call.
     */
    @Volatile var cookieJar: CookieJar = MemoryCookieJar()

    const val UA_IPHONE =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1"
    const val UA_DESKTOP =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
    const val REFERER = "https://www.douyin.com/"

    // callTimeout 给一次总上限，防卡死。

    @Volatile var clientOverride: OkHttpClient? = null

    /* 非 null 时 api 用它代替默认客户端；置 null 回退默认。 */
    val api: OkHttpClient get() = clientOverride ?: base

    private val base: OkHttpClient by lazy {
        build(OkHttpClient.Builder())
    }

    /* 媒体下载用：取消总超时，只留读超时。 */
    val media: OkHttpClient by lazy {
        // It inherits the delegating cookie jar and other settings from api. A callTimeout of 0
        // removes the 40-second overall limit, so long downloads are not cut off. Each read may
        // now wait up to 30 seconds instead of 20.
        api.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /* 不跟随重定向的客户端，用来读取首跳响应。 */
    val noRedirect: OkHttpClient by lazy {
        // With redirects off, a 3xx response is returned as is, so its Location header stays
        // readable.
        api.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * The anonymous jar looks up Net.cookieJar on every call rather than capturing it, so a
     * builder passed in here, such as one for clientOverride, gets the same shared cookies.
     */
    fun build(b: OkHttpClient.Builder): OkHttpClient = b
        .cookieJar(object : CookieJar {   // 代理到可换的 cookieJar 字段，换目标即可
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = Net.cookieJar.saveFromResponse(url, cookies)
            override fun loadForRequest(url: HttpUrl) = Net.cookieJar.loadForRequest(url)
        })
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    class Fetched(val code: Int, val finalUrl: String, val body: String)

    fun fetch(url: String, ua: String, referer: String? = null): Fetched {
        val req = Request.Builder().url(url)
            .header("User-Agent", ua)
            .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            // 注意：不发 Accept-Encoding — 走 OkHttp 的透明 gzip 才会自动解压
            .header("Accept", "text/html,application/xhtml+xml,application/json;q=0.9,*/*;q=0.8")
        if (referer != null) req.header("Referer", referer)
        // use closes the response on return or throw. Codes of 500 and above throw, while 4xx
        // codes are returned. Because api follows redirects, finalUrl is the URL of the last hop.
        // A null body becomes "".
        api.newCall(req.get().build()).execute().use { r ->
            if (r.code >= 500) throw IOException("HTTP ${r.code}")
            return Fetched(r.code, r.request.url.toString(), r.body?.string() ?: "")
        }
    }
}
