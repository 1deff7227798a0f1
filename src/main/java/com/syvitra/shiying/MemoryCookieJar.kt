/*
 * Holds OkHttp cookies in a concurrent in-memory map, pruning expired entries whenever a request
 * loads its matching cookies.
 */
package com.syvitra.shiying

import java.util.concurrent.ConcurrentHashMap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** In-memory cookie jar keyed by domain|path|name; expired cookies are dropped on load. */
class MemoryCookieJar : CookieJar {
    private val store = ConcurrentHashMap<String, Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            // A later cookie with the same domain, path and name replaces the earlier one.
            store["${cookie.domain}|${cookie.path}|${cookie.name}"] = cookie
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        store.values.removeIf { it.expiresAt < now }
        return store.values.filter { it.matches(url) }
    }

    /**
     * Names can repeat across domains or paths, and may include expired cookies that have not been
     * pruned yet.
     */
    fun names(): List<String> = store.values.map { it.name }
}
