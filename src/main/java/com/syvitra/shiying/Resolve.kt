/*
 * Follows a share link hop by hop with a client that does not auto-redirect. Each next hop comes
 * from the Location header or from a meta refresh or location script in the HTML body. It stops
 * when done accepts an address, when a page has no next hop, or after 10 hops. An IOException
 * restarts the whole chain from start, up to 3 rounds with growing sleeps, while a UserError is
 * thrown straight out.
 */
package com.syvitra.shiying

import java.io.IOException
import okhttp3.Request

/**
 * 分享短链跟随：逐跳手动处理 302（不自动跟随），返回最终地址。
 * @param done 收敛判定：每解出一个地址就问一次，命中即返回该地址。
 */
object Resolve {
    fun follow(url0: String, ua: String, done: (String) -> Boolean = { false }): String {
        // 分享短链一律强制 HTTPS
        val start = if (url0.startsWith("http://")) "https://" + url0.removePrefix("http://") else url0
        // 网络异常（IOException）最多尝试 3 轮、退避递增；UserError 立即抛出
        var last: IOException? = null
        for (attempt in 0..2) {
            try {
                var url = start
                for (i in 0 until 10) {
                    val request = Request.Builder().url(url)
                        .header("User-Agent", ua)
                        .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8").get().build()
                    Net.noRedirect.newCall(request).execute().use { r ->
                        val loc = r.header("Location")
                        if (r.isRedirect && loc != null) {
                            // A relative Location is resolved against the request URL; if
                            // resolving fails, the raw header value is used.
                            url = r.request.url.resolve(loc)?.toString() ?: loc
                            if (done(url)) return url
                        } else {
                            if (r.code == 404) throw UserError("短链接无效或已过期（HTTP 404），请重新复制分享链接")
                            if (r.code >= 500) throw IOException("HTTP ${r.code}") // 上游抖动，进入退避重试
                            // 非跳转响应：从 HTML 的 meta refresh 或 location 脚本里找下一跳
                            val m = Regex("""(?:http-equiv=["']?refresh["']?[^>]*url=|location\.(?:href|replace)\(?\s*=?\s*["'])(https?://[^"'>\s)]+)""",
                                RegexOption.IGNORE_CASE)
                                .find(r.body?.string().orEmpty()) ?: return url
                            // Escaped ampersands in the captured URL are turned back into plain
                            // query separators.
                            val next = m.groupValues[1].replace("&amp;", "&")
                            // A page that refreshes to itself would loop, so the current address
                            // is taken as final.
                            if (next == url) return url
                            if (done(next)) return next
                            url = next
                        }
                    }
                }
                return url // 跳数用尽仍未收敛，返回当前地址
            } catch (e: UserError) {
                throw e
            } catch (e: IOException) {
                last = e
                // The sleep also runs after the third failure, before the UserError is thrown.
                Thread.sleep((attempt + 1) * 500L) // 0.5s / 1s / 1.5s 退避
            }
        }
        throw UserError(Extractor.netMessage(last))
    }
}
