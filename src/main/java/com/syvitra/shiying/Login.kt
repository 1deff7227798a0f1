package com.syvitra.shiying

import android.webkit.CookieManager

/**
 * Session state read from the WebView cookie store.
 */
object Login {
    /**
     * Any failure reading the cookie store reports logged out instead of throwing.
     */
    fun isLoggedIn(): Boolean = try {
        val c = CookieManager.getInstance().getCookie("https://www.douyin.com/") ?: ""
        // A session id cookie present means a logged-in session.
        Regex("""(^|;\s*)(sessionid|sessionid_ss|sid_tt)=[^;]+""").containsMatchIn(c)
    } catch (_: Throwable) { false }

    /** Drop all stored web cookies (the in-app logout). */
    fun logout() {
        try {
            val cm = CookieManager.getInstance()
            // With a null callback the removal is not awaited; flush() then persists the cleared
            // store.
            cm.removeAllCookies(null)
            cm.flush()
        } catch (_: Throwable) {}
    }
}
