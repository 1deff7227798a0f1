/*
 * Main screen of the app: it takes a share link from typing, the paste button, a VIEW or SEND
 * intent or the clipboard, resolves it on a background pool into a Post, shows a preview card and
 * hands downloading to DownloadService. Download progress comes back through Bus and drives both
 * the card and the history list. The counter gen ties every background result to the parse that
 * started it, and results from an older parse are dropped. When extraction throws NeedFallback, a
 * hidden WebView capture runs with a 25-second timeout, after which a visible-browser retry is
 * offered. Cover images go through a shared LRU cache, and update checks and downloads run through
 * Updater behind dialogs.
 */
package com.syvitra.shiying

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Runs parse, engine-update and update-check jobs; onDestroy shuts it down with shutdownNow,
     * which interrupts running tasks.
     */
    private val bg = Executors.newFixedThreadPool(3)
    /**
     * Separate pool so cover and thumbnail loads never wait behind a slow parse in bg.
     */
    private val imgExec = Executors.newFixedThreadPool(3)
    /**
     * Capacity is in KB, one eighth of the max heap, and sizeOf also returns KB so the units
     * match; e.g. a 256 MB heap gives 32768 KB.
     */
    private val imgCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * Background work posts through this handler before it touches any view.
     */
    private val main = Handler(Looper.getMainLooper())
    private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var spin: ProgressBar
    private lateinit var btnParse: TextView
    private lateinit var btnWebMode: TextView
    private lateinit var preview: View
    private lateinit var cover: ImageView
    private lateinit var pTitle: TextView
    private lateinit var pMeta: TextView
    private lateinit var btnDownload: TextView
    private lateinit var dlBar: ProgressBar
    private lateinit var dlText: TextView
    private lateinit var historyList: LinearLayout
    private lateinit var historyEmpty: TextView
    private lateinit var btnLogin: TextView
    private lateinit var updateBanner: TextView

    /**
     * Post shown in the preview card; it is null after clear or when a new parse starts, and the
     * download button and permLauncher read it.
     */
    private var post: Post? = null
    /**
     * Key returned by DownloadService.enqueue for the download started here; onBus updates the
     * card only for states carrying this key.
     */
    private var currentKey: String? = null
    /**
     * Switches the download button between starting a download and cancelling the current one.
     */
    private var downloading = false
    /**
     * Bumped by each parse and by clear; background callbacks capture their value and update the
     * UI only if it still equals gen.
     */
    private var gen = 0
    /**
     * Last text taken from the clipboard, an intent or a copy, so autoFillFromClipboard does not
     * fill the same text again.
     */
    private var lastClip: String? = null
    /**
     * Id and hint that the web-mode button passes to BrowserActivity.
     */
    private var pendingFallback: NeedFallback? = null
    /**
     * Hidden WebView of the running fallback capture; stopHidden detaches and destroys it.
     */
    private var hiddenWeb: WebView? = null
    private var hiddenCapture: WebCapture? = null
    /**
     * Key of the running Engine.info call, kept so stopInfo can cancel it by key.
     */
    private var infoProc: String? = null

    /**
     * After the storage prompt, the download of the current post restarts when permission is
     * granted or on Android 10 and later; otherwise a toast explains why it can't save.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) post?.let { startDownload(it) }
        else Toast.makeText(this, "没有存储权限，无法保存到相册", Toast.LENGTH_LONG).show()
    }
    /**
     * The answer is ignored: startDownload goes ahead whether or not notifications are allowed.
     */
    private val notifLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * BrowserActivity returns its result through the static captured field rather than the result
     * intent; it is cleared right away so a later return does not show it again, and nothing
     * changes if the user backed out with nothing captured.
     */
    private val captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val c = BrowserActivity.captured
        BrowserActivity.captured = null
        if (c != null) {
            setBusy(false)
            showPreview(c)
            setStatus(
                if (c.isImages) "网页模式解析成功（图集 ${c.images.size} 张，实况 ${c.liveCount} 个）" else "网页模式解析成功",
                ok = true
            )
        }
    }

    /**
     * Held in a field so the same instance is passed to Bus.add and Bus.remove.
     */
    private val busListener: (Bus.State) -> Unit = { s -> onBus(s) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applyBars()

        input = findViewById(R.id.input)
        status = findViewById(R.id.status)
        spin = findViewById(R.id.parseSpin)
        btnParse = findViewById(R.id.btnParse)
        btnWebMode = findViewById(R.id.btnWebMode)
        preview = findViewById(R.id.preview)
        cover = findViewById(R.id.cover)
        pTitle = findViewById(R.id.pTitle)
        pMeta = findViewById(R.id.pMeta)
        btnDownload = findViewById(R.id.btnDownload)
        dlBar = findViewById(R.id.dlBar)
        dlText = findViewById(R.id.dlText)
        historyList = findViewById(R.id.historyList)
        historyEmpty = findViewById(R.id.historyEmpty)
        btnLogin = findViewById(R.id.btnLogin)
        updateBanner = findViewById(R.id.updateBanner)

        btnParse.setOnClickListener { parse(input.text.toString()) }

        // Paste fills the input and parses at once only when the text looks like a supported link
        // or yields a bare id; other text is only filled in.
        findViewById<View>(R.id.btnPaste).setOnClickListener {
            val t = clipText()
            if (!t.isNullOrBlank()) {
                input.setText(t)
                lastClip = t
                if (Links.looksSupported(t) || Links.bareId(t) != null) parse(t)
            } else Toast.makeText(this, "剪贴板是空的", Toast.LENGTH_SHORT).show()
        }
        // Clearing bumps gen so in-flight parse results are dropped, and it stops any hidden
        // capture and Engine.info job.
        findViewById<View>(R.id.btnClear).setOnClickListener {
            input.setText(""); setStatus("")
            preview.visibility = View.GONE; btnWebMode.visibility = View.GONE
            post = null; gen++
            stopHidden(); stopInfo(); setBusy(false)
        }
        // While downloading, the button cancels by key and stays disabled until Bus reports a
        // final state, which re-enables it.
        btnDownload.setOnClickListener {
            if (downloading) {
                currentKey?.let { DownloadService.cancel(this, it) }
                btnDownload.isEnabled = false
                btnDownload.text = "正在取消…"
            } else {
                post?.let { startDownload(it) }
            }
        }
        // Does nothing unless a fallback is pending; the outcome arrives in captureLauncher.
        btnWebMode.setOnClickListener {
            val f = pendingFallback ?: return@setOnClickListener
            captureLauncher.launch(BrowserActivity.capture(this, f.id, f.likelyImages))
        }
        btnLogin.setOnClickListener { showLoginChooser() }
        findViewById<View>(R.id.btnMore).setOnClickListener { showMenu(it) }
        findViewById<View>(R.id.btnClearHistory).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("清空全部下载记录？（已保存到相册的文件不会删除）")
                .setPositiveButton("清空") { _, _ -> History.clear(this); renderHistory() }
                .setNegativeButton("取消", null).show()
        }
        updateBanner.setOnClickListener { startUpdate() }

        // Registered here and removed in onDestroy.
        Bus.add(busListener)
        renderHistory()
        handleIntent(intent)
        silentUpdateCheck()
    }

    /**
     * setIntent makes getIntent return the new intent before it is handled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent); handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        Updater.onResume(this)
        // Refreshed on every resume, so a login done in BrowserActivity changes the label on
        // return.
        btnLogin.text = if (Platform.loginable.any { Cookies.isLoggedIn(it) }) "账号" else "登录"
        renderHistory()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Android 10 and later let only a focused app read the clipboard, so the read waits for
        // focus and then runs after a 150 ms delay.
        if (hasFocus) main.postDelayed({ autoFillFromClipboard() }, 150)
    }

    /**
     * Listener removal and WebView teardown come before the pools are stopped; posted main-thread
     * callbacks may still run later, which is why the dialog paths check isDestroyed.
     */
    override fun onDestroy() {
        Bus.remove(busListener)
        stopHidden(); stopInfo()
        bg.shutdownNow(); imgExec.shutdownNow()
        super.onDestroy()
    }

    private fun applyBars() {
        // Light system bars draw dark icons, so they are turned on only outside night mode.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        val wic = WindowCompat.getInsetsController(window, window.decorView)
        wic.isAppearanceLightStatusBars = !dark
        wic.isAppearanceLightNavigationBars = !dark
    }

    // ── 入口：外部分享 / 打开链接 ──
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        val text = when (intent.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> listOfNotNull(
                intent.getStringExtra(Intent.EXTRA_TEXT),
                intent.getStringExtra(Intent.EXTRA_SUBJECT)
            ).joinToString(" ")
            else -> null
        } ?: return
        // A SEND with neither extra joins to nothing and stops here.
        if (text.isNullOrBlank()) return
        input.setText(text); lastClip = text
        // Clearing the action makes a later call with this same Intent fall into the else branch
        // and not parse it again.
        intent.action = null
        parse(text)
    }

    // ── 剪贴板 ──
    private fun clipText(): String? = try {
        val cm = getSystemService(ClipboardManager::class.java)
        cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
    } catch (e: Exception) { null }

    /**
     * Only fills the input and sets a hint; parsing still waits for the user.
     */
    private fun autoFillFromClipboard() {
        val t = clipText() ?: return
        if (!Links.looksSupported(t)) return
        val saved = getSharedPreferences("kv", MODE_PRIVATE).getString("last_clip", null)
        // Skips text already handled in this process or saved under last_clip in an earlier one,
        // so the same link is not refilled on each focus.
        if (t == lastClip || t == saved) return
        if (t == input.text.toString()) return
        lastClip = t
        getSharedPreferences("kv", MODE_PRIVATE).edit().putString("last_clip", t).apply()
        input.setText(t)
        val name = Links.detect(t)?.label ?: ""
        setStatus("已从剪贴板读取${name}链接，点「解析」开始")
    }

    private fun setBusy(b: Boolean) {
        spin.visibility = if (b) View.VISIBLE else View.GONE
        btnParse.isEnabled = !b
        btnParse.text = if (b) "解析中…" else "解析"
    }

    /**
     * If both error and ok are set, error wins.
     */
    private fun setStatus(s: String, error: Boolean = false, ok: Boolean = false) {
        status.text = s
        status.setTextColor(ContextCompat.getColor(this, when {
            error -> R.color.error
            ok -> R.color.ok
            else -> R.color.text2
        }))
    }

    // ── 解析 ──
    private fun parse(raw: String) {
        val url = raw.trim()
        if (url.isEmpty()) { setStatus("请先粘贴分享链接", error = true); return }
        val my = ++gen
        stopHidden(); stopInfo()
        pendingFallback = null; btnWebMode.visibility = View.GONE
        preview.visibility = View.GONE; post = null
        setBusy(true)
        val plat = Links.detect(url)
        setStatus(if (plat != null && plat != Platform.OTHER) "正在解析${plat.label}链接…" else "正在解析…")
        hideKeyboard()

        bg.execute {
            // Progress messages from the extractor reach the status line only while this parse is
            // still current.
            val log: (String) -> Unit = { msg -> main.post { if (my == gen) setStatus(msg) } }
            try {
                // A Native route already carries the Post; a Ytdlp route still needs Engine.info
                // to build one.
                when (val r = Extractor.route(url, log)) {
                    is Extractor.Route.Native -> {
                        val p = r.post
                        main.post { if (my == gen) { setBusy(false); showPreview(p); setStatus("解析成功（${p.platform.label}）", ok = true) } }
                    }
                    is Extractor.Route.Ytdlp -> {
                        // The key is unique per parse and time, so stopInfo cancels only this
                        // call.
                        val key = "info-$my-${System.currentTimeMillis()}"
                        infoProc = key
                        val p = try { Engine.info(this, r.url, r.platform, key, log) } finally {
                            // The key is cleared only if it is still this call's, so a newer
                            // parse's key is not wiped.
                            if (infoProc == key) infoProc = null
                        }
                        main.post { if (my == gen) { setBusy(false); showPreview(p); setStatus("解析成功（${p.platform.label}）", ok = true) } }
                    }
                }
            } catch (e: Cancelled) {
                // 已取消，静默
                main.post { if (my == gen) setBusy(false) }
            } catch (e: PostUnavailable) {
                main.post { if (my == gen) { setBusy(false); setStatus(e.message ?: "作品无法查看", error = true) } }
            } catch (e: UserError) {
                main.post { if (my == gen) { setBusy(false); setStatus(e.message ?: "解析失败", error = true) } }
            } catch (e: NeedFallback) {
                // Busy state stays on; startHiddenFallback or its timeout ends it.
                main.post { if (my == gen) startHiddenFallback(e, my) }
            } catch (e: Exception) {
                main.post { if (my == gen) { setBusy(false); setStatus("解析失败：${e.message ?: e.javaClass.simpleName}", error = true) } }
            }
        }
    }

    /**
     * Runs on the main thread with the generation of the parse that threw, so a newer parse makes
     * both the result and the timeout do nothing.
     */
    private fun startHiddenFallback(nf: NeedFallback, my: Int) {
        pendingFallback = nf
        setStatus("分享页没有拿到数据，正在用网页方式解析…")
        // Building a WebView throws when the system WebView is missing, and that case ends the
        // parse with an error.
        val web = try { WebView(this) } catch (e: Exception) {
            setBusy(false)
            setStatus("系统 WebView 不可用，无法使用网页方式解析", error = true)
            return
        }
        // Attached to webHolder so the page has a window to load in.
        findViewById<FrameLayout>(R.id.webHolder).addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        hiddenWeb = web
        // Set by the capture callback and read by the timeout to pick the message.
        var hitCaptcha = false
        val cap = WebCapture(web, nf.id) { ev ->
            when (ev) {
                is WebCapture.Event.Captcha -> hitCaptcha = true
                is WebCapture.Event.Got -> {
                    val p = ev.post
                    main.post {
                        // The capture has delivered its post, so its own hidden WebView is torn
                        // down even if the parse is no longer current; a newer capture's stays.
                        // Only the UI update checks the generation.
                        destroyWeb(web)
                        if (hiddenWeb === web) { hiddenWeb = null; hiddenCapture = null }
                        if (my == gen) { setBusy(false); showPreview(p); setStatus("解析成功（网页模式）", ok = true) }
                    }
                }
                else -> {}
            }
        }
        hiddenCapture = cap
        // The path depends on the hint, e.g. likelyImages true with id 123 loads the note page for
        // 123, otherwise the video page.
        cap.start("https://www.douyin.com/" + (if (nf.likelyImages) "note" else "video") + "/" + nf.id)
        // After 25 s the timeout acts only if this parse is current and this capture is still
        // registered; a delivered post clears hiddenCapture, so success disarms it.
        main.postDelayed({
            if (my == gen && hiddenCapture === cap) {
                stopHidden(); setBusy(false)
                val filteredMsg = nf.filtered?.message
                setStatus(
                    when {
                        filteredMsg != null ->
                            filteredMsg +
                                "\n如果你能在抖音里正常看到它，可以点下方「用网页模式重试」（可能需要登录）。"
                        hitCaptcha ->
                            "抖音要求安全验证，自动解析被拦下了。点下方「用网页模式重试」，完成验证后会自动继续。"
                        else ->
                            "两种方式都没拿到作品数据（作品可能已删除/私密，或网络受限）。" +
                                "可以点下方「用网页模式重试」，必要时先登录抖音。"
                    }, error = true
                )
                // pendingFallback stays set, so this button opens the visible browser for the same
                // id.
                btnWebMode.text = "用网页模式重试（可登录 / 完成验证）"
                btnWebMode.visibility = View.VISIBLE
            }
        }, 25_000)
    }

    private fun stopInfo() {
        infoProc?.let { Engine.cancel(it) }
        infoProc = null
    }

    /**
     * The capture is stopped before its WebView is destroyed.
     */
    private fun stopHidden() {
        hiddenCapture?.stop(); hiddenCapture = null
        hiddenWeb?.let { destroyWeb(it) }
        hiddenWeb = null
    }

    /**
     * Detaching from the parent comes first; errors from stopLoading or destroy are swallowed.
     */
    private fun destroyWeb(wv: WebView) {
        (wv.parent as? ViewGroup)?.removeView(wv)
        runCatching { wv.stopLoading(); wv.destroy() }
    }

    // ── 预览 ──
    private fun showPreview(p: Post) {
        post = p
        preview.visibility = View.VISIBLE
        pTitle.text = p.title
        val parts = ArrayList<String>()
        parts.add(p.platform.label)
        if (p.author.isNotBlank()) parts.add("@" + p.author)
        if (p.isImages) {
            parts.add("图集 ${p.images.size} 张")
            if (p.liveCount > 0) parts.add("含 ${p.liveCount} 个实况")
        } else {
            if (p.entries > 1) parts.add("共 ${p.entries} 个视频")
            // An empty formatted duration leaves the duration part out.
            val d = Parser.formatDuration(p.durationMs).takeIf { it.isNotEmpty() }
            if (d != null) parts.add("时长 $d")
            if (p.height > 0) parts.add("${p.height}p")
        }
        parts.add("来源：${p.source}")
        pMeta.text = parts.joinToString(" · ")

        // Resets download state for the new post; Bus updates for an earlier download no longer
        // match the null currentKey.
        downloading = false
        btnDownload.text = downloadLabel(p)
        btnDownload.isEnabled = true
        dlBar.visibility = View.GONE; dlText.visibility = View.GONE
        currentKey = null

        cover.setImageDrawable(null)
        val cov = p.cover
        // The post's Referer header goes with the cover request.
        if (cov != null) loadImage(cov, cover, referer = p.headers["Referer"])

        // 抖音图集可能含"实况照片"视频，网页模式专门兜底
        if (p.platform == Platform.DOUYIN && p.isImages && p.liveCount == 0 && p.source != "网页") {
            pendingFallback = NeedFallback(p.id, true, "", null)
            btnWebMode.text = "图集里有实况照片？用网页模式获取实况视频"
            btnWebMode.visibility = View.VISIBLE
        } else {
            btnWebMode.visibility = View.GONE
        }
    }

    /**
     * Cases are checked in order, e.g. a non-image post with 3 entries gets "下载全部视频（3 个）" before
     * the single-video labels.
     */
    private fun downloadLabel(p: Post): String {
        val vertical = p.platform in setOf(
            Platform.DOUYIN, Platform.KUAISHOU, Platform.XIAOHONGSHU, Platform.TIKTOK)
        return when {
            !p.isImages && p.entries > 1 -> "下载全部视频（${p.entries} 个）"
            !p.isImages -> if (vertical) "下载视频（无水印）" else "下载视频"
            p.liveCount > 0 -> "下载全部图片和实况（${p.images.size} 张）"
            else -> "下载全部图片（${p.images.size} 张）"
        }
    }

    // ── 下载（交给 DownloadService，支持取消）──
    private fun startDownload(p: Post) {
        // Before Android 10, saving needs storage permission; this returns and permLauncher
        // restarts the download after the prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            val sp = getSharedPreferences("kv", MODE_PRIVATE)
            // The notification prompt is shown at most once per install, tracked by asked_notif in
            // prefs.
            if (!sp.getBoolean("asked_notif", false)) {
                sp.edit().putBoolean("asked_notif", true).apply()
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // The returned key links later Bus states to this card.
        currentKey = DownloadService.enqueue(this, p)
        downloading = true
        btnDownload.isEnabled = true
        btnDownload.text = "取消下载"
        dlBar.visibility = View.VISIBLE; dlBar.isIndeterminate = true
        dlText.visibility = View.VISIBLE
        dlText.text = "准备下载…"
        dlText.setTextColor(ContextCompat.getColor(this, R.color.text2))

        // Redraws history so the list reflects the enqueue.
        renderHistory()
    }

    // ── 总线：进度 / 完成 / 失败 / 取消 ──
    private fun onBus(s: Bus.State) {
        if (s.key == currentKey) {
            dlBar.visibility = View.VISIBLE; dlText.visibility = View.VISIBLE
            dlText.text = s.text
            when (s.status) {
                "running" -> {
                    // A negative pct means unknown progress and shows an indeterminate bar.
                    dlBar.isIndeterminate = s.pct < 0
                    if (s.pct >= 0) dlBar.progress = s.pct
                }
                "done", "partial" -> {
                    downloading = false
                    dlBar.isIndeterminate = false; dlBar.progress = 100
                    // partial ends like done but in the error color.
                    dlText.setTextColor(ContextCompat.getColor(this, if (s.status == "done") R.color.ok else R.color.error))
                    btnDownload.isEnabled = true; btnDownload.text = "再次下载"
                }
                "failed" -> {
                    downloading = false
                    dlBar.visibility = View.GONE
                    dlText.setTextColor(ContextCompat.getColor(this, R.color.error))
                    btnDownload.isEnabled = true; btnDownload.text = "重试下载"
                }
                "cancelled" -> {
                    downloading = false
                    dlBar.visibility = View.GONE
                    dlText.setTextColor(ContextCompat.getColor(this, R.color.text2))
                    btnDownload.isEnabled = true
                    // Restores the normal label of the shown post, or a plain label if none is
                    // shown.
                    btnDownload.text = post?.let { downloadLabel(it) } ?: "下载"
                }
            }
        }
        // Running states only change one row's text, which avoids rebuilding the whole list on
        // each progress tick; other states rebuild it.
        if (s.status == "running") updateHistoryRow(s) else renderHistory()
    }

    // ── 下载记录 ──
    private fun renderHistory() {
        val list = History.all(this)
        historyList.removeAllViews()
        historyEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        val inf = LayoutInflater.from(this)
        for (e in list) {
            val row = inf.inflate(R.layout.item_history, historyList, false)
            row.tag = e.key
            row.findViewById<TextView>(R.id.hTitle).text = e.title
            row.findViewById<TextView>(R.id.hMeta).text =
                listOf(fmt.format(Date(e.time)), e.platformLabel, if (e.isImages) "图集" else "视频", e.author)
                    .filter { it.isNotBlank() }.joinToString(" · ")
            val st = row.findViewById<TextView>(R.id.hStatus)
            val busState = Bus.states[e.key]
            // A running row shows the live Bus text when there is one, else the stored message.
            st.text = if (e.status == "running" && busState != null) busState.text else e.message
            // done is green; running and cancelled are neutral; every other status, partial
            // included, is red.
            st.setTextColor(ContextCompat.getColor(this, when (e.status) {
                "done" -> R.color.ok
                "running", "cancelled" -> R.color.text2
                else -> R.color.error
            }))

            // 封面：进行中用临时封面，完成后用本地文件缩略图
            val iv = row.findViewById<ImageView>(R.id.hCover)
            // Finished entries with a saved file show a local thumbnail keyed by the URI string;
            // running or fileless entries fall back to the remote cover.
            val file = History.firstUri(e)
            when {
                e.status != "running" && file != null -> loadImage(file.toString(), iv, localUri = file)
                else -> e.cover?.let { loadImage(it, iv) }
            }

            row.setOnClickListener { openEntry(e) }
            row.setOnLongClickListener { entryMenu(e); true }
            historyList.addView(row)
        }
    }

    /**
     * Linear scan by tag; if the row is not rendered yet, nothing changes.
     */
    private fun updateHistoryRow(s: Bus.State) {
        for (i in 0 until historyList.childCount) {
            val row = historyList.getChildAt(i)
            if (row.tag == s.key) {
                row.findViewById<TextView>(R.id.hStatus).text = s.text
                return
            }
        }
    }

    /**
     * Running entries only toast; an existing file opens in a viewer with read permission granted;
     * a missing file is re-parsed for failed or cancelled entries and reported for others.
     */
    private fun openEntry(e: History.Entry) {
        val file = History.firstUri(e)
        if (e.status == "running") {
            Toast.makeText(this, "正在下载…", Toast.LENGTH_SHORT).show()
            return
        }
        if (file != null && Saver.exists(this, file)) {
            try {
                // When the resolver knows no type, a wildcard image or video type is chosen from
                // isImages.
                val mime = contentResolver.getType(file) ?: if (e.isImages) "image/*" else "video/*"
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(file, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (ex: Exception) {
                Toast.makeText(this, "没有可以打开这个文件的应用", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // 文件没了（被用户删了 / 从没成功存过）→ 失败或取消就重新解析
        if (e.status == "failed" || e.status == "cancelled") {
            reparse(e)
        } else {
            Toast.makeText(this, "文件已被删除或移动", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Scrolls to the top so the status of the new parse is visible.
     */
    private fun reparse(e: History.Entry) {
        val link = e.reparseLink
        input.setText(link)
        parse(link)
        findViewById<ScrollView>(R.id.scroll).smoothScrollTo(0, 0)
    }

    private fun entryMenu(e: History.Entry) {
        val items = arrayOf<CharSequence>("打开", "重新解析", "复制作品链接", "删除这条记录")
        AlertDialog.Builder(this)
            .setTitle(e.title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> openEntry(e)
                    1 -> reparse(e)
                    2 -> {
                        val cm = getSystemService(ClipboardManager::class.java)
                        val link = e.reparseLink
                        // The copied link is also saved as lastClip and in last_clip, so
                        // autoFillFromClipboard does not put the app's own copy back into the
                        // input.
                        lastClip = link
                        getSharedPreferences("kv", MODE_PRIVATE).edit().putString("last_clip", link).apply()
                        cm.setPrimaryClip(ClipData.newPlainText("作品链接", link))
                        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
                    }
                    3 -> { History.remove(this, e.key); renderHistory() }
                }
            }
            .show()
    }

    @Suppress("DEPRECATION")
    private fun loadImage(key: String, iv: ImageView, localUri: Uri? = null, referer: String? = null) {
        iv.tag = key
        val cached = imgCache.get(key)
        if (cached != null) { iv.setImageBitmap(cached); return }
        imgExec.execute {
            try {
                val bmp = if (localUri != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        // Local thumbnails need Android 10's loadThumbnail; earlier versions get
                        // null and show nothing.
                        contentResolver.loadThumbnail(localUri, Size(240, 320), null)
                    else null
                } else {
                    val rb = Request.Builder().url(key).header("User-Agent", Net.UA_IPHONE)
                    // Without an explicit referer, Douyin links and douyinpic hosts get
                    // Net.REFERER; other hosts send none.
                    val ref = referer ?: if (Links.isDouyin(key) || key.contains("douyinpic"))
                        Net.REFERER else null
                    if (ref != null) rb.header("Referer", ref)
                    Net.api.newCall(rb.build()).execute().use { r ->
                        if (!r.isSuccessful) null else r.body?.bytes()?.let { decode(it, 720) }
                    }
                }
                // A failed load is not cached, so the next call for the key tries again;
                // exceptions are swallowed.
                if (bmp != null) {
                    imgCache.put(key, bmp)
                    main.post { if (iv.tag == key) iv.setImageBitmap(bmp) }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * First pass reads only bounds; the sample size doubles while the sampled width stays at or
     * above maxW, e.g. width 3000 and maxW 720 go 1, 2, 4 (750 px) and stop because 375 is below
     * 720.
     */
    private fun decode(b: ByteArray, maxW: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, o)
        var s = 1
        while (o.outWidth / (s * 2) >= maxW) s *= 2
        return BitmapFactory.decodeByteArray(b, 0, b.size,
            BitmapFactory.Options().apply { inSampleSize = s })
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            input.clearFocus()
        } catch (_: Throwable) { }
    }

    // ── 菜单和弹窗 ──
    private fun showMenu(anchor: View) {
        val pm = PopupMenu(this, anchor)
        pm.menu.add(0, 1, 0, "检查更新")
        pm.menu.add(0, 5, 1, "更新解析引擎")
        pm.menu.add(0, 6, 2,
            "下载画质：" + if (Engine.quality(this) == "best") "最高画质" else "最高 1080p")
        pm.menu.add(0, 7, 3, "登录平台账号（可选）")
        if (Platform.loginable.any { Cookies.isLoggedIn(it) }) pm.menu.add(0, 2, 4, "退出全部登录")
        pm.menu.add(0, 3, 5, "使用说明")
        pm.menu.add(0, 4, 6, "关于 拾影 ${Updater.currentName}")
        pm.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> manualUpdateCheck()
                7 -> showLoginChooser()
                2 -> {
                    AlertDialog.Builder(this)
                        .setMessage("退出所有平台的登录？（会清除本机保存的全部登录状态）")
                        .setPositiveButton("退出") { _, _ ->
                            Login.logout(); btnLogin.text = "登录"
                            Toast.makeText(this, "已退出", Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton("取消", null).show()
                }
                3 -> {
                    AlertDialog.Builder(this).setTitle("使用说明")
                        .setMessage(
                            "1. 在 App 里点「分享」→「复制链接」，回到拾影会自动填入，点「解析」。也可以在分享面板里选「拾影」。\n" +
                            "2. 支持：抖音、快手、小红书、哔哩哔哩、微博、西瓜视频 / 今日头条、YouTube（含 Shorts）、TikTok、Instagram、X / Twitter、Facebook、Vimeo，其他网站也会尝试解析。微信视频号没有公开分享链接，无法支持。\n" +
                            "3. 视频保存到 相册 / Movies/拾影，图片保存到 Pictures/拾影。默认最高 1080p，可在 ⋮ → 下载画质 改为最高画质。\n" +
                            "4. 海外平台在国内需要开启 VPN。解析失败时先点 ⋮ →「更新解析引擎」再试。\n" +
                            "5. 私密、已删除、付费 / 会员专享内容无法下载。部分内容需要登录：点右上角「登录」选择平台登录一次即可（可选，登录状态只保存在本机）。\n" +
                            "6. 下载中可以点「取消下载」或通知栏里的「取消」。\n" +
                            "7. 仅供个人保存观看，请尊重作者版权。")
                        .setPositiveButton("知道了", null).show()
                }
                4 -> AlertDialog.Builder(this)
                    .setTitle("拾影 ${Updater.currentName}")
                    .setMessage("国内外主流平台视频 / 图集保存工具（个人使用）。\n" +
                            "版本号 ${Updater.currentCode}\n解析引擎：yt-dlp ${Engine.version(this)}（youtubedl-android，GPL-3.0）")
                    .setPositiveButton("好", null).show()
                5 -> engineUpdate()
                // Index 1 maps to "best" and 0 to "1080"; the choice applies to the next parse.
                6 -> {
                    val items = arrayOf<CharSequence>("最高 1080p（推荐，省空间）", "最高画质（可能是 2K / 4K，文件很大）")
                    AlertDialog.Builder(this)
                        .setTitle("下载画质（B站、YouTube 等解析引擎平台）")
                        .setSingleChoiceItems(items, if (Engine.quality(this) == "best") 1 else 0) { d, w ->
                            Engine.setQuality(this, if (w == 1) "best" else "1080")
                            d.dismiss()
                            Toast.makeText(this, "已设置，重新解析后生效", Toast.LENGTH_SHORT).show()
                        }.show()
                }
            }
            true
        }
        pm.show()
    }

    private fun showLoginChooser() {
        val plats = Platform.loginable
        // Labels follow the order of plats, so which indexes both.
        val labels = plats.map { it.label + (if (Cookies.isLoggedIn(it)) "（已登录）" else "") }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("登录平台账号（可选）")
            .setItems(labels) { _, which ->
                val p = plats[which]
                if (Cookies.isLoggedIn(p)) {
                    AlertDialog.Builder(this).setTitle(p.label)
                        .setItems(arrayOf<CharSequence>("打开${p.label}网页", "退出${p.label}登录")) { _, w ->
                            if (w == 0) startActivity(BrowserActivity.login(this, p))
                            else { Cookies.logout(p); onResume(); Toast.makeText(this, "已退出${p.label}登录", Toast.LENGTH_SHORT).show() }
                        }.show()
                } else {
                    startActivity(BrowserActivity.login(this, p))
                }
            }
            .setNegativeButton("关闭", null).show()
    }

    /**
     * The dialog can't be cancelled; Engine.update returns the message shown, and the result is
     * dropped if the activity is already destroyed.
     */
    private fun engineUpdate() {
        val dlg = AlertDialog.Builder(this)
            .setTitle("更新解析引擎")
            .setMessage("正在从 GitHub 下载最新的 yt-dlp…\n当前：${Engine.version(this)}")
            .setCancelable(false).show()
        dismissAtDestroy(dlg)
        bg.execute {
            val msg = Engine.update(this)
            main.post {
                if (isDestroyed) return@post
                dlg.dismiss()
                AlertDialog.Builder(this).setTitle("更新解析引擎")
                    .setMessage(msg).setPositiveButton("好", null).show()
            }
        }
    }

    /** A wait dialog still open when the screen is destroyed is closed with it. */
    private fun dismissAtDestroy(dlg: AlertDialog) = lifecycle.addObserver(LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_DESTROY) dlg.dismiss()
    })

    // ── 自动更新 ──
    private fun silentUpdateCheck() {
        bg.execute {
            val j = runCatching { JSONObject(Updater.check(this, true)) }.getOrNull() ?: return@execute
            if (j.optBoolean("ok") && j.optBoolean("hasUpdate")) main.post {
                updateBanner.text = "发现新版本 ${j.optString("versionName")}，点这里更新"
                updateBanner.visibility = View.VISIBLE
            }
        }
    }

    private fun manualUpdateCheck() {
        val dlg = AlertDialog.Builder(this).setMessage("正在检查更新…").setCancelable(true).show()
        dismissAtDestroy(dlg)
        bg.execute {
            // A failed check becomes an ok=false object, so one branch shows every error.
            val j = runCatching { JSONObject(Updater.check(this, false)) }
                .getOrElse { JSONObject().put("ok", false).put("message", "检查失败") }
            main.post {
                if (isDestroyed) return@post
                dlg.dismiss()
                when {
                    !j.optBoolean("ok") ->
                        AlertDialog.Builder(this).setTitle("检查更新失败")
                            .setMessage(j.optString("message", "检查失败"))
                            .setPositiveButton("好", null).show()
                    j.optBoolean("hasUpdate") ->
                        AlertDialog.Builder(this).setTitle("发现新版本 ${j.optString("versionName")}")
                            .setMessage(j.optString("notes").ifBlank { "有新版本可用" })
                            .setPositiveButton("立即更新") { _, _ -> startUpdate() }
                            .setNegativeButton("以后再说", null).show()
                    else ->
                        Toast.makeText(this, "已是最新版本（${Updater.currentName}）", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * A second tap while Updater is downloading only toasts; the dialog is built in code with 20
     * dp padding.
     */
    private fun startUpdate() {
        if (Updater.downloading) {
            Toast.makeText(this, "正在下载更新…", Toast.LENGTH_SHORT).show(); return
        }
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
        }
        val tv = TextView(this).apply { text = "正在下载更新…"; setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text)) }
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true; max = 100
            progressDrawable = ContextCompat.getDrawable(this@MainActivity, R.drawable.progress_red)
        }
        box.addView(tv)
        box.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, (10 * resources.displayMetrics.density).toInt())
            .apply { topMargin = pad / 2 })
        val dlg = AlertDialog.Builder(this).setTitle("更新拾影").setView(box).setCancelable(false)
            .setNegativeButton("取消") { _, _ -> Updater.cancel() }.show()
        dismissAtDestroy(dlg)
        bg.execute {
            Updater.downloadAndInstall(this) { state, pct, bytes, message ->
                // progress frames carry no message; installing / cancelled / error end the dialog.
                val done = state != "progress"
                val error = message.takeIf { state == "error" }
                // Without a message the text shows bytes in KB, e.g. 2,560,000 bytes shows 2500
                // KB.
                val msg = message ?: "正在下载更新… ${bytes / 1024} KB"
                main.post {
                    if (isDestroyed) return@post
                    // A negative pct switches the bar to indeterminate; otherwise it shows the
                    // percent.
                    if (pct < 0) bar.isIndeterminate = true
                    else { bar.isIndeterminate = false; bar.progress = pct }
                    tv.text = msg
                    if (done) {
                        dlg.dismiss()
                        if (error != null) AlertDialog.Builder(this).setTitle("更新失败").setMessage(error)
                            .setPositiveButton("好", null).show()
                    }
                }
            }
        }
    }
}
