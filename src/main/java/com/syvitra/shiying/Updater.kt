/*
 * Checks a remote version manifest, downloads a newer APK with progress, verifies it and hands it
 * to the system installer. check() returns a status JSON and serves silent checks from a Kv cache,
 * while downloadAndInstall() runs fetchInfo, picks an ABI-specific package, tries mirrors in
 * order, hashes while streaming, then checks digest, package name and version before calling
 * requestInstall on the UI thread. requestInstall either starts a PackageInstaller session or
 * parks the file in pendingApk and opens settings, after which onResume continues. fetchInfo
 * leaves lastManifestUrl for the download step, downloading blocks re-entry, and cancelRequested
 * is polled by the read loop.
 */
package com.syvitra.shiying

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 应用内自更新：版本检查 → 应用内下载（带进度）→ 安装。
 *
 * 线路 = 写死的 2 条清单（主、备，见 UpdateSources）：
 * - version.json：**顺序**尝试直至首个 200。
 * - APK：**顺序**多镜像下载 + **强制 SHA-256 校验**（任一字节被篡改/不完整
 *   即判失败，不安装可能损坏/劫持的包）。
 *
 * 静默检查走 KV 12h 缓存；前台检查失败不覆盖旧缓存；下载操作带 busy 标志。
 * 错误分类见 [describe]/[failure]。
 */
object Updater {
    /**
     * Action set on the explicit broadcast that the install session commits to
     * UpdateInstallReceiver, so the receiver side must check the same string.
     */
    const val ACTION_INSTALL_STATUS = "com.syvitra.shiying.UPDATE_INSTALL_STATUS"

    private const val KV_LATEST = "upd_latest"
    private const val KV_LAST_CHECK = "upd_last_check"
    /**
     * 12 hours in milliseconds, 43,200,000.
     */
    private const val SILENT_INTERVAL_MS = 12L * 3600_000L

    // 两条 version.json 清单地址（逗号分隔，主在前、备在后）；version.json 顺序重试，APK 多镜像下载 + SHA-256 强校验。
    val currentName: String get() = BuildConfig.VERSION_NAME
    val currentCode: Int get() = BuildConfig.VERSION_CODE
    val manifestUrls: List<String> get() = UpdateSources.manifestUrls(BuildConfig.UPDATE_URLS)

    /** 应用级 Context（供联网状态判断） */
    @Volatile var appContext: Context? = null

    /** 暂存已下载安装包，应用回前台再复检并安装。 */
    @Volatile var pendingApk: File? = null

    /** 是否正在等待用户去系统设置授权"安装未知应用"。 */
    @Volatile var waitingInstallPermission: Boolean = false

    // 最近一次成功取到的 version.json 线路（供下载阶段拼 APK 镜像）
    @Volatile private var lastManifestUrl: String? = null

    /** 下载是否在进行 */
    @Volatile var downloading: Boolean = false
        /**
         * Only downloadAndInstall changes this: it sets it on entry and clears it in its finally
         * block.
         */
        private set

    /** 取消当前下载（下载循环轮询；完成/失败/取消均由 finally 复位 [downloading]） */
    @Volatile private var cancelRequested = false
    /**
     * Only raises a flag, so the download stops at the next loop pass, not mid-read;
     * downloadAndInstall clears the flag when a new download starts.
     */
    fun cancel() { cancelRequested = true }
    /** 最近一次提交安装的安装包 */
    @Volatile var lastApk: File? = null

    /**
     * Returns false only when there is an active network without the INTERNET capability, or none
     * at all. A missing context or any exception counts as online. The result is passed to
     * UpdateSources.summarize by failure().
     */
    private fun online(): Boolean = try {
        val cm = appContext?.getSystemService(android.net.ConnectivityManager::class.java)
            ?: return true
        val n = cm.activeNetwork
        if (n == null) false else
            cm.getNetworkCapabilities(n)?.hasCapability(
                android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Throwable) { true }

    /**
     * Only builds the connection; the request is sent when responseCode or inputStream is first
     * read. Defaults are 5 s connect and 7 s read; downloads pass 8 s and 20 s.
     */
    private fun open(url: String, connectMs: Int = 5000, readMs: Int = 7000): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectMs; readTimeout = readMs
            instanceFollowRedirects = true; useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "ShiYing/$currentName (Android ${Build.VERSION.RELEASE})")
        }
    }

    /**
     * 版本检查。silent=true 且距上次检查不足 12h → 直接返回缓存结果（不发网络）。
     */
    fun check(ctx: Context, silent: Boolean): String {
        // Kept so online() can reach ConnectivityManager when failure() runs later.
        appContext = ctx.applicationContext
        return try {
            val now = System.currentTimeMillis()
            if (silent) {
                val last = Kv.get(ctx, KV_LAST_CHECK)?.toLongOrNull() ?: 0L
                // A negative gap (clock moved back) or a gap of 12 h or more falls through to a
                // network fetch. Example: last = now − 3 h gives 10,800,000, which is in range, so
                // the cache is returned; with no stored value last is 0 and the gap is far too
                // large.
                if (now - last in 0 until SILENT_INTERVAL_MS) {
                    // Null when nothing is stored or the text is not valid JSON; result then
                    // reports hasUpdate false with no version fields.
                    val cached = Kv.get(ctx, KV_LATEST)?.let { runCatching { JSONObject(it) }.getOrNull() }
                    return result(cached, cached = true).toString()
                }
                // A silent check stamps the time before fetching, so even a failed silent fetch
                // blocks the next silent one for 12 h.
                Kv.set(ctx, KV_LAST_CHECK, now.toString())
            }
            val info = fetchInfo()
            // Wrapped so a storage error cannot turn a successful fetch into a failure. A
            // foreground check stamps the time only here, after success, so a failed foreground
            // check leaves both keys unchanged.
            runCatching { Kv.set(ctx, KV_LATEST, info.toString()); if (!silent) Kv.set(ctx, KV_LAST_CHECK, now.toString()) }
            result(info, cached = false).toString()
        } catch (e: Throwable) {
            // Catches AllFailed from fetchInfo as well, so the caller always receives JSON, never
            // an exception.
            failure(e).toString()
        }
    }

    /** 统一构造失败 JSON：error=稳定枚举码，message=中文可见描述 */
    fun failure(e: Throwable): JSONObject =
        UpdateSources.summarize(
            if (e is AllFailed) e.errors else listOf(e),
            online()
        ).let { (kind, msg) ->
            JSONObject().put("ok", false).put("error", kind.name.lowercase()).put("message", msg)
        }

    /**
     * 错误分类：返回（稳定错误码, 中文描述）。
     * 超时/DNS/连接/SSL/其他网络错误分别归类；404 → 服务器上没有版本信息；
     * 其他 HTTP → 服务器返回错误；JSON/非法参数 → 版本信息格式错误。
     */
    fun describe(e: Throwable): Pair<String, String> = when (e) {
        is UpdateSources.HttpError -> (if (e.code == 404) "notfound" else "http") to
            (if (e.code == 404) "服务器上没有版本信息（HTTP 404）" else "服务器返回错误（HTTP ${e.code}）")
        is java.net.SocketTimeoutException, is java.util.concurrent.TimeoutException ->
            "timeout" to "连接超时，更新服务器暂时无法访问"
        is java.net.UnknownHostException ->
            "dns" to "无法解析更新服务器域名（无网络或被拦截）"
        is java.net.ConnectException, is java.net.NoRouteToHostException ->
            "connect" to "无法连接更新服务器"
        is javax.net.ssl.SSLException ->
            "ssl" to "安全连接失败（SSL），可能是网络/代理拦截"
        is IOException -> "network" to "网络错误：${e.javaClass.simpleName}" +
            (e.message?.take(60)?.let { "（$it）" } ?: "")
        is org.json.JSONException, is IllegalArgumentException -> "bad" to "版本信息格式错误"
        else -> "error" to "检查失败：${e.javaClass.simpleName}" +
            (e.message?.take(60)?.let { "（$it）" } ?: "")
    }

    private fun result(info: JSONObject?, cached: Boolean): JSONObject {
        // A missing versionCode reads as 0. Example: currentCode 12 with a remote 13 gives
        // hasUpdate true; a remote 12 gives false.
        val said = info?.optInt("versionCode", 0) ?: 0
        return JSONObject()
            .put("ok", true)
            .put("cached", cached)
            .put("current", currentName)
            .put("currentCode", currentCode)
            .put("hasUpdate", info != null && said > currentCode)
            .apply {
                // Version fields are added only with manifest data, so a cached result with
                // nothing stored is ok true with only the current-version fields.
                if (info != null) {
                    put("versionCode", said)
                    put("versionName", info.optString("versionName"))
                    put("notes", info.optString("notes"))
                }
            }
    }

    /** 顺序尝试清单，拿到首个 200 且解析合法 JSON。全挂=AllFailed（含逐条错误） */
    private fun fetchInfo(): JSONObject {
        // One entry per failed URL, in the order they were tried.
        val errors = ArrayList<Throwable>()
        for (base in manifestUrls) {
            try {
                // Adds a timestamp query parameter to defeat caches: "…/version.json" becomes
                // "…/version.json?t=…", and a base already holding "?" gets "&t=…".
                val sep = if (base.contains('?')) '&' else '?'
                val conn = open("$base${sep}t=${System.currentTimeMillis()}")
                try {
                    // Any non-200 status is thrown as HttpError, recorded below, and the loop
                    // moves on to the next URL.
                    if (conn.responseCode != 200) throw UpdateSources.HttpError(conn.responseCode)
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val o = JSONObject(body)
                    // versionCode>0 且 apk、sha256（供 SHA-256 强校验）齐全才视为合法
                    if (o.optInt("versionCode", 0) <= 0 || o.optString("apk").isBlank()
                        || o.optString("sha256").length != 64) throw IllegalArgumentException("bad version.json")
                    // Stores the base without the t parameter; downloadAndInstall uses it to build
                    // APK mirror URLs.
                    lastManifestUrl = base
                    return o
                } finally { conn.disconnect() }
            } catch (t: Throwable) {
                // Catches Throwable, so parse and validation errors also fall through to the next
                // URL.
                errors += t
            }
        }
        // If manifestUrls is empty, the list is empty too.
        throw AllFailed(errors)
    }

    /** 全部线路失败：携逐条错误供 [failure] 汇总 */
    class AllFailed(val errors: List<Throwable>) :
        IOException("all update mirrors failed")

    /**
     * 应用内下载 + 安装入口。流程：取清单 → 顺序镜像下载（进度回调）→
     * **SHA-256 强校验**（不符即删，防篡改/损坏）→ requestInstall。
     * [cb]：progress/installing/cancelled/error 为阶段帧；
     * progress 由 HTTP Content-Length（百分比，未知=-1）；
     * error 的 message 为中文可见描述。
     */
    fun downloadAndInstall(
        activity: Activity,
        cb: (state: String, pct: Int, bytes: Long, message: String?) -> Unit
    ) {
        /**
         * A second call during a download returns at once without calling cb.
         */
        if (downloading) return
        downloading = true
        /**
         * Clears any cancel left over from an earlier download so it cannot abort this one.
         */
        cancelRequested = false
        try {
            appContext = activity.applicationContext
            // Always fetches a fresh manifest rather than the cached one; errors use the same
            // messages as check().
            val info = try { fetchInfo() } catch (e: Throwable) {
                cb("error", 0, 0, failure(e).optString("message"))
                return
            }
            // Not wrapped in runCatching: a storage exception reaches the outer catch and is
            // reported as an error.
            Kv.set(activity, KV_LATEST, info.toString())
            // A missing versionCode reads as 0 and is reported as already up to date.
            if (info.optInt("versionCode") <= currentCode) {
                cb("error", 0, 0, "已是最新版本"); return
            }
            // ABI 精准下载：优先手机 ABI 对应包，回退通用包。
            val globalMirrors = info.optJSONArray("apkMirrors")
                ?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
            // Optional map from ABI name to an object that may carry its own apk, sha256 and
            // apkMirrors.
            val abis = info.optJSONObject("abis")
            // Walks SUPPORTED_ABIS in the device's preference order. Example: a device listing
            // arm64-v8a then armeabi-v7a, with abis holding only armeabi-v7a, picks that entry.
            val chosen = abis?.let { a ->
                Build.SUPPORTED_ABIS.firstNotNullOfOrNull { a.optJSONObject(it) }
            }
            // Each field falls back on its own: an ABI entry without apk uses the top-level apk,
            // and one whose sha256 is not 64 characters uses the top-level sha256.
            val primaryApk = chosen?.optString("apk")?.takeIf { it.isNotBlank() }
                ?: info.getString("apk")
            val sha = chosen?.optString("sha256")?.takeIf { it.length == 64 }
                ?: info.getString("sha256")
            // Null when the chosen entry has no apkMirrors array.
            val perAbiMirrors = chosen?.optJSONArray("apkMirrors")
                ?.let { a -> List(a.length()) { a.optString(it) } }
            // Normally set by the fetchInfo call above; otherwise the first manifest URL is used.
            val baseForApk = lastManifestUrl ?: manifestUrls.first()
            // Top-level mirrors are used only when no ABI entry matched; a matched entry without
            // its own mirrors gets an empty list.
            val abiMirrors = perAbiMirrors
                ?: if (chosen != null) emptyList() else globalMirrors
            // UpdateSources.apkUrls turns the manifest base, the package path and the mirrors into
            // the ordered URL list tried below.
            val urls = UpdateSources.apkUrls(baseForApk, primaryApk, abiMirrors)

            val dir = File(activity.cacheDir, "update").apply { mkdirs() }
            // Also deletes a file that pendingApk may still point to; onResume checks exists()
            // before using it.
            dir.listFiles()?.forEach { it.delete() }   // 清旧包
            val apk = File(dir, "shiying-update.apk")
            // Data goes to the .part file first, so the final name only ever holds a finished,
            // verified package.
            val part = File(dir, "shiying-update.apk.part")

            var lastErr = "下载失败，请检查网络"
            var dl = false
            // Replaced for each URL, so after the loop it holds the hash of the mirror that
            // succeeded.
            var md = java.security.MessageDigest.getInstance("SHA-256")
            for (url in urls) {
                md = java.security.MessageDigest.getInstance("SHA-256")
                var written = 0L
                // Removes bytes left by a mirror that failed earlier.
                part.delete()
                val conn = try { open(url, connectMs = 8000, readMs = 20000) }
                    catch (e: IOException) { lastErr = "下载失败：${describe(e).second}"; continue }
                try {
                    // Reading responseCode is what sends the request; a failure here is caught as
                    // IOException below.
                    if (conn.responseCode != 200) {
                        lastErr = when (conn.responseCode) {
                            404 -> "下载失败：更新服务器上没有找到安装包（404）"
                            else -> "下载失败（HTTP ${conn.responseCode}）"
                        }; continue
                    }
                    // −1 when the server sends no Content-Length.
                    val total = conn.contentLengthLong
                    conn.inputStream.use { input -> part.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        // Starting at −2 makes the first chunk always report, including the −1
                        // used for unknown size.
                        var lastPct = -2; var lastCb = 0L
                        while (true) {
                            // Checked before every read. The return passes through the finally
                            // blocks, so the connection closes and downloading is reset.
                            if (cancelRequested) {
                                part.delete()
                                cb("cancelled", 0, 0, null)
                                return
                            }
                            val read = input.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                            md.update(buf, 0, read)   // 流式算散列，免二次读盘
                            written += read
                            // Example: 5,242,880 of 20,971,520 bytes gives 25. With unknown size
                            // pct stays −1, so after the first callback no further progress is
                            // reported.
                            val pct = if (total > 0) ((written * 100) / total).toInt() else -1
                            val now = System.currentTimeMillis()
                            // Reports only when the percentage changes and at least 150 ms have
                            // passed, except 100, which skips the time limit.
                            if (pct != lastPct && (now - lastCb > 150 || pct == 100)) {
                                lastPct = pct; lastCb = now; cb("progress", pct, written, null)
                            }
                        }
                    } }
                    // Only checked when the size is known; a short body with no Content-Length
                    // passes here and is caught by the hash check.
                    if (total > 0 && written != total) {
                        lastErr = "下载不完整，请重试"
                        part.delete(); continue
                    }
                    // Stops at the first complete download; later mirrors are not contacted.
                    dl = true; break
                } catch (e: IOException) {
                    part.delete()
                    lastErr = "下载失败：${describe(e).second}"
                } finally { conn.disconnect() }
            }
            // Reports only the message from the last URL tried.
            if (!dl) { cb("error", 0, 0, lastErr); return }

            // 强校验：不符=被篡改或损坏，删除不安装。
            val digest = md.digest().joinToString("") { "%02x".format(it) }
            // The expected value is trimmed and compared without regard to case.
            if (!digest.equals(sha.trim(), ignoreCase = true)) {
                part.delete()
                cb("error", 0, 0, "安装包校验失败（SHA-256 不一致），已删除"); return
            }
            if (!part.renameTo(apk)) {   // 同目录原子换名；失败兜底拷贝
                part.copyTo(apk, overwrite = true); part.delete()
            }
            // 防降级 / 防他包：下载的 APK 必须包名=本应用 且 版本号>当前
            val pi = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            val code = if (pi == null) -1L
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
            if (pi?.packageName == activity.packageName && code > currentCode) {
                cb("installing", 100, apk.length(), null)
                // cb reports installing before the install actually starts; requestInstall shows a
                // Toast and starts activities, so it runs on the UI thread.
                activity.runOnUiThread { requestInstall(activity, apk) }   // 切回 UI 线程执行 requestInstall
            } else {
                apk.delete()
                cb("error", 0, 0, "安装包无效")
            }
        } catch (e: Throwable) {
            cb("error", 0, 0, "更新失败：${describe(e).second}")
        } finally {
            // Runs on every exit, including the early returns for errors and cancellation.
            downloading = false
        }
    }

    /** 拉起系统安装确认 */
    fun requestInstall(activity: Activity, apk: File) {
        // The per-app unknown-sources permission exists only from Android O; on older versions the
        // install goes ahead directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            pendingApk = apk
            waitingInstallPermission = true
            Toast.makeText(activity, "请允许「安装未知应用」，返回后将继续更新", Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")))
            } catch (_: Exception) {
                // 上面的 intent 无法打开时，退到通用安全设置页
                try { activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                catch (_: Exception) { /* 手动开启：设置 → 允许安装 */ }
            }
            // Nothing is installed here; onResume picks up pendingApk once the user returns.
            return
        }
        pendingApk = null
        installWithSession(activity, apk)
    }

    /** onResume 钩子：授权返回后继续原更新流程。 */
    fun onResume(activity: Activity) {
        // The flag is cleared before checking permission, so if the user declines, the Toast shows
        // once and later resumes do nothing.
        if (!waitingInstallPermission) return
        val apk = pendingApk
        waitingInstallPermission = false
        // The file may have been removed when a newer download cleared the update folder.
        if (apk != null && apk.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.packageManager.canRequestPackageInstalls()) {
                Toast.makeText(activity, "未允许安装未知应用，无法完成更新", Toast.LENGTH_LONG).show()
                return
            }
            pendingApk = null
            installWithSession(activity, apk)
        }
    }

    /**
     * PackageInstaller 会话安装：setAppPackageName 锁定包名、setInstallReason(USER)
     * 标记为用户主动更新。会话创建或写入失败改用 VIEW intent 兜底。
     */
    private fun installWithSession(ctx: Context, apk: File) {
        // Recorded before any attempt, so it is set even when the VIEW intent fallback is used.
        lastApk = apk
        // −1 marks that no session exists yet, so the catch block only abandons a session that was
        // really created.
        var id = -1
        try {
            val pi = ctx.packageManager.packageInstaller
            val params = android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setAppPackageName(ctx.packageName)   // 锁死包名，杜绝冒名安装
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setInstallReason(android.content.pm.PackageManager.INSTALL_REASON_USER)
                }
                // Android 12+ 请求免用户确认的更新
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Only a request: the system decides whether the user must still confirm.
                    setRequireUserAction(
                        android.content.pm.PackageInstaller.SessionParams
                            .USER_ACTION_NOT_REQUIRED
                    )
                }
            }
            id = pi.createSession(params)
            // The whole file is written as one "base.apk" entry and synced before commit; closing
            // the session in use does not cancel the commit.
            pi.openSession(id).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 65536) }
                    session.fsync(out)
                }
                val intent = Intent(ctx, UpdateInstallReceiver::class.java)
                    .setAction(ACTION_INSTALL_STATUS)
                // FLAG_MUTABLE：系统需向状态广播回填安装结果
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0
                // Returns at once; the install result arrives later as a broadcast to
                // UpdateInstallReceiver.
                session.commit(
                    PendingIntent.getBroadcast(ctx, id, intent, flags).intentSender
                )
            }
        } catch (e: Exception) {
            // 创建/写入失败：放弃已建的会话，兜底用 VIEW intent。此路径走系统确认页，由用户确认安装
            if (id != -1) runCatching { ctx.packageManager.packageInstaller.abandonSession(id) }
            // Also used when commit itself throws.
            installWithIntent(ctx, apk)
        }
    }

    /** 兜底：VIEW intent 拉起系统安装确认页 */
    fun installWithIntent(ctx: Context, apk: File) {
        try {
            // The authority "<package>.fileprovider" must match the provider declared for the app,
            // and the cache "update" folder must be one of its shared paths, or this throws and
            // the Toast below is shown.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK allows a non-Activity context; the read grant lets the installer open the
            // content URI.
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(ctx, "无法打开安装程序：${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
