package com.syvitra.shiying

import android.content.Context
import android.webkit.CookieManager
import java.io.File
import java.io.IOException

/**
 * Bridge between the WebView's cookie jar (CookieManager) and a Netscape-format
 * cookie file.
 */
object Cookies {

    /**
     * Serialize all cookies for the platform's domain(s) into `<cacheDir>/cookies-<name>.txt`
     * in Netscape format. Returns null if there's nothing to export.
     */
    @Throws(IOException::class)
    fun export(ctx: Context, platform: Platform): File? {
        if (platform.cookieDomains.isEmpty()) return null
        val cm = try { CookieManager.getInstance() } catch (_: Throwable) { null } ?: return null

        val sb = StringBuilder()
        sb.append("# Netscape HTTP Cookie File\n")
        var written = 0
        val farFuture = System.currentTimeMillis() / 1000 + 60 * 60 * 24 * 30  // 30d

        for (domain in platform.cookieDomains) {
            val seen = HashSet<String>()
            for (url in urlsFor(domain)) {
                val raw = runCatching { cm.getCookie(url) }.getOrNull() ?: continue
                for (pair in raw.split(";")) {
                    val trimmed = pair.trim()
                    val eq = trimmed.indexOf('=')
                    if (eq <= 0) continue
                    val k = trimmed.substring(0, eq)
                    if (!seen.add(k)) continue
                    val v = trimmed.substring(eq + 1)
                    // Columns:
                    //   domain  flag(TRUE for hasSubdomains)  path  secure(TRUE for https)  expires  name  value
                    sb.append(".$domain\tTRUE\t/\tTRUE\t$farFuture\t$k\t$v\n")
                    written++
                }
            }
        }
        if (written == 0) return null

        val out = File(ctx.cacheDir, "cookies-${platform.name.lowercase()}.txt")
        out.writeText(sb.toString())
        return out
    }

    /** The www, m and apex forms of the domain are all probed, since the WebView's cookie jar
     *  stores per-origin scopes. */
    private fun urlsFor(domain: String): List<String> =
        listOf("https://www.$domain/", "https://m.$domain/", "https://$domain/")

    /** Heuristic: are any of the platform's session-bearing cookies present in the WebView jar? */
    fun isLoggedIn(platform: Platform): Boolean {
        return try {
            if (platform.sessionCookies.isEmpty() || platform.cookieDomains.isEmpty()) return false
            val cm = CookieManager.getInstance()
            for (domain in platform.cookieDomains) {
                val combined = urlsFor(domain).joinToString(";") { cm.getCookie(it) ?: "" }
                for (name in platform.sessionCookies) {
                    if (Regex(Regex.escape(name)).containsMatchIn(combined)) return true
                }
            }
            false
        } catch (_: Throwable) { false }
    }

    /** Expire all cookies visible at the platform's www, m and apex URLs. */
    fun logout(platform: Platform): Result<Unit> = runCatching {
        val cm = CookieManager.getInstance()
        for (domain in platform.cookieDomains) {
            for (url in urlsFor(domain)) {
                val raw = cm.getCookie(url) ?: continue
                for (pair in raw.split(";")) {
                    val key = pair.trim().substringBefore('=')
                    if (key.isEmpty()) continue
                    // Expire at both the apex (`.domain`) scope and the host scope.
                    cm.setCookie(url, "$key=; Domain=.$domain; Path=/; Max-Age=0")
                    cm.setCookie(url, "$key=; Path=/; Max-Age=0")
                }
            }
        }
        cm.flush()
    }
}
