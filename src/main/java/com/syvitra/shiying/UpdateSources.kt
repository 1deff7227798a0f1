/*
 * Builds candidate download addresses for in-app updates and sorts update failures into kinds the
 * UI can show. manifestUrls pulls https manifest addresses from a config string, and apkUrls turns
 * a manifest's apk field plus mirrors into ordered download addresses. kindOf classifies one
 * throwable, and summarize folds a list of them into one Kind and message. In summarize,
 * NOT_PUBLISHED outranks BAD, SERVER and OTHER, and BLOCKED wins only when every error is BLOCKED.
 * Every function is pure and keeps no state.
 */
package com.syvitra.shiying

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

/**
 * 应用内更新用的"更新源选择器"。
 *
 * 这里只声明 URL 构造纯函数 + 异常分类。
 */
object UpdateSources {

    /** 异常大类，UI 据此给出不同文案。 */
    enum class Kind {
        /** 没网。 */
        NO_NETWORK,
        /** 服务器在线但返回 404 / 403 / 410。 */
        NOT_PUBLISHED,
        /** 连不上服务器（连接被拦截 / 重置 / 超时）。 */
        BLOCKED,
        /** 服务器返回了其他 HTTP 错误状态。 */
        SERVER,
        /** 响应内容格式错误。 */
        BAD,
        /** 兜底。 */
        OTHER,
    }

    /** 服务器返回的错误 HTTP 状态。 */
    class HttpError(val code: Int) : IOException("HTTP $code")

    /** 从配置里解析出 manifest 地址：按逗号、空格、换行拆分，只保留 https 地址并去重。 */
    fun manifestUrls(cfg: String): List<String> =
        cfg.split(',', ' ', '\n').map { it.trim() }.filter { it.startsWith("https://") }.distinct()

    /**
     * 构造 apk 下载地址列表：[apk] 是 https 地址时直接用，
     * 否则逐段编码后相对于 [manifestUrl] 解析；之后追加 https 镜像地址，去重保序。
     */
    fun apkUrls(manifestUrl: String, apk: String, mirrors: List<String>): List<String> {
        // Insertion order is kept and duplicates are dropped, so the manifest-derived address
        // stays first even if a mirror repeats it.
        val urls = LinkedHashSet<String>()
        if (apk.startsWith("https://")) {
            urls.add(apk)
        } else if (apk.isNotBlank()) {
            // Segments are encoded one by one so slashes survive. URLEncoder writes spaces as "+",
            // which is rewritten to %20 for paths, e.g. "v1/My App.apk" becomes "v1/My%20App.apk".
            val path = apk.trimStart('/').split('/').joinToString("/") {
                URLEncoder.encode(it, "UTF-8").replace("+", "%20")
            }
            urls.add(URI(manifestUrl).resolve(path).toString())
        }
        urls.addAll(mirrors.filter { it.startsWith("https://") })
        return urls.toList()
    }

    /**
     * 判定一个 [Throwable] 属于哪种 [Kind]。
     * 顺序很重要：越具体的放前面。
     */
    fun kindOf(e: Throwable): Kind = when (e) {
        is HttpError -> when (e.code) {
            // Any other code, e.g. 500, counts as SERVER.
            404, 403, 410 -> Kind.NOT_PUBLISHED
            else -> Kind.SERVER
        }
        is SSLException,
        is SocketTimeoutException,
        is ConnectException,
        is NoRouteToHostException,
        is UnknownHostException,
        is SocketException -> Kind.BLOCKED
        is InterruptedIOException -> Kind.BLOCKED
        is JSONException,
        is IllegalArgumentException -> Kind.BAD
        is IOException -> when {
            // Matching ignores case. A null message falls through to OTHER.
            e.message?.contains("reset", true) == true -> Kind.BLOCKED
            e.message?.contains("closed", true) == true -> Kind.BLOCKED
            else -> Kind.OTHER
        }
        else -> Kind.OTHER
    }

    /**
     * 把所有异常汇总成一句话 + kind，UI 直接展示。
     * [online] 为 false 时直接返回离线文案，不看 errors。
     */
    fun summarize(errors: List<Throwable>, online: Boolean): Pair<Kind, String> {
        // With online false, the errors list is not read at all.
        if (!online) return Kind.NO_NETWORK to ""
        val kinds = errors.map { kindOf(it) }
        if (kinds.isEmpty()) return Kind.OTHER to ""
        if (Kind.NOT_PUBLISHED in kinds) {
            return Kind.NOT_PUBLISHED to
                "更新服务器未上线（HTTP 404）：新版本还没有发布到更新服务器，请以后再试"
        }
        // Mixed lists prefer BAD, then SERVER, then the last error.
        if (kinds.any { it != Kind.BLOCKED }) {
            if (Kind.BAD in kinds) return Kind.BAD to "更新服务器上的版本信息格式错误"
            if (Kind.SERVER in kinds) {
                // NOT_PUBLISHED already returned, so every HttpError here carries a SERVER code.
                val code = errors.filterIsInstance<HttpError>().firstOrNull()?.code
                return Kind.SERVER to "更新服务器出错（HTTP $code），请稍后再试"
            }
            val last = errors.last()
            // The class name is followed directly by at most 60 characters of the message.
            return Kind.OTHER to "${last.javaClass.simpleName}${last.message?.take(60).orEmpty()}"
        }
        return Kind.BLOCKED to
            "网络被拦截：连不上更新服务器（安全连接被重置 / 超时）。" +
                "pages.dev 在国内常被拦截，请开启或切换 VPN 节点后再试"
    }
}
