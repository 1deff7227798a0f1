/*
 * Lets okhttp share cookies with the WebView's CookieManager. Each response cookie is written into
 * the manager, which is then flushed. For a request, the manager's header string is read back and
 * split into cookies.
 */
package com.syvitra.shiying

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Bridges okhttp to the WebView's CookieManager so both share the same cookies.
 */
class WebkitCookieJar : CookieJar {
    private val cm = CookieManager.getInstance()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Failures are caught per cookie, so one rejected cookie does not stop the rest.
        cookies.forEach { runCatching { cm.setCookie(url.toString(), it.toString()) } }
        runCatching { cm.flush() }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // If the manager fails or returns null, no cookies are sent. Entries that Cookie.parse
        // rejects are dropped.
        val header = runCatching { cm.getCookie(url.toString()) }.getOrNull() ?: return emptyList()
        return header.split(';').mapNotNull { Cookie.parse(url, it.trim()) }
    }
}
