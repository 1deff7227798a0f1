/*
 * Prepares process-wide state at startup: WebView cookies for Net, background engine setup, the
 * download channel and stale history cleanup.
 */
package com.syvitra.shiying

import android.app.Application
import android.webkit.CookieManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Any failure in cookie setup is ignored, so startup still continues.
        try {
            CookieManager.getInstance().setAcceptCookie(true)
            Net.cookieJar = WebkitCookieJar()
        } catch (_: Throwable) { }
        Engine.initAsync(this)   // 后台初始化，不阻塞启动
        DownloadService.ensureChannel(this)
        History.fixStale(this, DownloadService.active) // 修正不在当前下载任务中的陈旧记录
    }
}
