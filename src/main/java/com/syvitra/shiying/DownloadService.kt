/*
 * A foreground service that downloads posts one at a time from a process-wide queue, on a single
 * background thread. The companion's enqueue writes a History entry, marks the key active, queues
 * a Job and starts the service. onStartCommand promotes the service to the foreground and starts
 * loop if none is running. run picks a path for each post: the yt-dlp engine, a single video, or
 * an image set with optional live videos. It streams progress to Bus and the ongoing notification,
 * and finish records the outcome. Queued jobs are cancelled by removing them, while the running
 * job is stopped through Downloader and Engine flags.
 */
package com.syvitra.shiying

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * 后台下载服务（前台服务）：
 *   - 任务队列（多个分享/多帖子排队，逐个下载，不并发）
 *   - 每个任务可单独取消（包括通知上的取消按钮）
 * 进度与结果输出到：内部 Bus / 系统通知 / 历史记录。
 */
class DownloadService : Service() {

    /**
     * The key is generated in enqueue and links this job's History entry, Bus updates, the active
     * set and cancellation.
     */
    class Job(val key: String, val post: Post)

    /**
     * One thread, so jobs run strictly in sequence; loop is the only task submitted to it.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Set while a loop is scheduled or executing. It is volatile because the executor thread
     * writes it and the main thread reads it.
     */
    @Volatile private var running = false
    /**
     * Time of the last notification update, used by showNotif to allow at most one unforced update
     * every 500 ms.
     */
    private var lastNotif = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        exec.shutdown()
        super.onDestroy()
    }

    /**
     * START_NOT_STICKY is returned on both paths, so the system does not recreate the service
     * after killing it. The queue lives only in memory.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel(this)
        if (intent?.action == ACTION_CANCEL) {
            // A null key extra makes cancel fall back to the job that is currently running.
            cancel(this, intent.getStringExtra(EXTRA_KEY))
            // 没活可干了就安静退出（队列/当前都空了）
            if (!running && queue.isEmpty()) stopSelf()
            return START_NOT_STICKY
        }
        // Posted with progress -1, which gives an indeterminate bar, so the service is in the
        // foreground before any job starts. A failure here is ignored and the loop still starts.
        val n = notif("准备下载…", -1, true)
        try {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            ServiceCompat.startForeground(this, NOTIF_ID, n, type)
        } catch (_: Exception) {
        }
        // A start that arrives while a loop is active adds no second loop; the existing loop picks
        // up the new job on its next poll.
        if (!running) {
            running = true
            exec.execute { loop() }
        }
        return START_NOT_STICKY
    }

    private fun loop() {
        try {
            while (true) {
                val job = queue.poll() ?: break
                // Cleared before each job so that a cancel aimed at an earlier job does not stop
                // this one.
                Downloader.cancelRequested = false
                runningKey = job.key
                try {
                    run(job)
                } finally {
                    runningKey = null
                    active.remove(job.key)
                }
            }
        } finally {
            running = false
            // 防丢任务：复位 running 之后再看一眼队列，绝不能静默停在这
            Handler(Looper.getMainLooper()).post {
                if (queue.isEmpty() && !running) {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else if (!running) {
                    running = true
                    exec.execute { loop() }
                }
            }
        }
    }

    /**
     * Every path ends in one finish call with status done, partial, cancelled or failed. cleanup
     * records what was written, so a failure or cancel can roll back this job's files.
     */
    private fun run(job: Job) {
        val post = job.post
        // Shared stem for all of this job's files; multi-file jobs append -1, -2 and so on.
        val base = Links.fileBase(post.author, post.title, post.id, post.platform.label)
        val saved = ArrayList<String>()
        val cleanup = JobCleanup()  // 失败/取消时回滚本任务已保存的文件
        try {
            if (post.engine == "ytdlp") {
                runYtdlp(job, base, cleanup, saved) { s, p ->
                    Bus.post(Bus.State(job.key, "running", p, s))
                    showNotif(s, p, true)
                }
            } else if (!post.isImages) {
                val uri = Downloader.fetch(this, post.videoUrls, post.headers, true,
                    baseName = base, onProgress = { done, total ->
                        val s = "下载视频 ${sizeText(done, total)}"
                        Bus.post(Bus.State(job.key, "running", pct(done, total), s)); showNotif(s, pct(done, total), true)
                    }, cleanup = cleanup)
                saved.add(uri.toString())
            } else {
                val total = post.images.size
                val liveTotal = post.images.count { it.liveVideoUrls.isNotEmpty() }
                var failed = 0
                for ((i, img) in post.images.withIndex()) {
                    val baseName = if (total > 1) "$base-${i + 1}" else base
                    try {
                        // The item's percent is folded into the overall percent. Item i=1 of 4 at
                        // 50% gives (100+50)/4 = 37. An unknown total (-1) counts as 0.
                        val uri = Downloader.fetch(this, img.urls, post.headers, isVideo = false,
                            baseName = baseName,
                            onProgress = { d, t -> val p = (i * 100 + pct(d, t).coerceAtLeast(0)) / total
                                val s = "图片 ${i + 1}/$total ${sizeText(d, t)}"
                                Bus.post(Bus.State(job.key, "running", p, s)); showNotif(s, p, true) },
                            cleanup = cleanup)
                        saved.add(uri.toString())
                    } catch (e: Cancelled) {
                        throw e
                    } catch (e: Exception) {
                        failed++
                        // 单张图片失败不中断整组，其余继续保存
                    }
                    // The live video is tried even if the still image for the same index failed.
                    if (img.liveVideoUrls.isNotEmpty()) {
                        try {
                            val uri = Downloader.fetch(this, img.liveVideoUrls, post.headers, isVideo = true,
                                baseName = "$baseName-实况",
                                onProgress = { d, t -> val p = (i * 100 + pct(d, t).coerceAtLeast(0)) / total
                                    val s = "实况 ${i + 1}/$total ${sizeText(d, t)}"
                                    Bus.post(Bus.State(job.key, "running", p, s)); showNotif(s, p, true) },
                                cleanup = cleanup)
                            saved.add(uri.toString())
                        } catch (e: Cancelled) {
                            throw e
                        } catch (e: Exception) {
                            failed++
                            // 单个实况失败不中断整组，其余继续保存
                        }
                    }
                }
                // Stills plus live videos. Three images with one live video expect 4 files, so one
                // failure reads "3/4".
                val want = total + liveTotal
                if (saved.isEmpty()) throw UserError("图片全部下载失败，请稍后重试")
                // A partial result keeps the saved files and drops only the temporary data.
                if (failed > 0) {
                    cleanup.deleteTemp()
                    finish(job, "partial", "已保存 ${saved.size}/$want 个文件，$failed 个失败", saved); return
                }
            }
            cleanup.deleteTemp()
            // A cancel that lands after the last fetch still turns the job into cancelled, and the
            // files it saved are rolled back.
            if (Downloader.cancelRequested) throw Cancelled()
            val doneMsg = if (post.isImages) "已保存 ${saved.size} 个文件到 相册/拾影"
                else if (saved.size > 1) "已保存 ${saved.size} 个视频到 相册/Movies/拾影"
                else "已保存到 相册/Movies/拾影"
            finish(job, "done", doneMsg, saved)
        } catch (e: Cancelled) {
            // Each recorded entry is parsed as a Uri and passed to Saver.discard.
            cleanup.rollback { Saver.discard(this, Uri.parse(it)) }
            finish(job, "cancelled", "已取消下载", emptyList())
        } catch (e: UserError) {
            cleanup.rollback { Saver.discard(this, Uri.parse(it)) }
            finish(job, "failed", e.message ?: "下载失败", emptyList())
        } catch (e: Exception) {
            cleanup.rollback { Saver.discard(this, Uri.parse(it)) }
            finish(job, "failed", "下载失败：${e.message ?: e.javaClass.simpleName}", emptyList())
        }
    }

    /** yt-dlp 平台：下到 App 缓存目录 → 逐个入相册 */
    private fun runYtdlp(job: Job, base: String, cleanup: JobCleanup,
                         saved: MutableList<String>,
                         progress: (String, Int) -> Unit) {
        val post = job.post
        // A per-job cache directory, wiped and recreated, is registered with cleanup so deleteTemp
        // or rollback removes it.
        val dir = File(cacheDir, "dl/${job.key}").apply { deleteRecursively(); mkdirs() }
        cleanup.addFile(dir)
        progress("正在下载…", -1)
        var curItem = ""
        val files = Engine.download(this, post, dir, job.key) { pctv, line ->
            if (Downloader.cancelRequested) return@download   // 取消后屏蔽迟到的进度
            // Merge and remux steps have no percentage, so an indeterminate bar is shown.
            if (line.contains("[Merger]") || line.contains("[VideoRemuxer]") ||
                line.contains("[FixupM3u8]")) {
                progress("正在合并音视频…", -1)
                return@download
            }
            // A line is progress if it reads like "42.5% of ~10MiB" or the engine reports a
            // positive percent. The shown percent comes from pctv, and the size comes from the
            // regex group, e.g. " · 10MiB". The last "Downloading item X of Y" line adds " X/Y".
            if (line.contains(Regex("(\\d+(?:\\.\\d+)?)%\\s+of\\s+~?\\s*([\\d.]+\\s*\\S+)")) || pctv > 0f) {
                val item = Regex("Downloading item (\\d+) of (\\d+)").find(curItem)
                    ?.let { " ${it.groupValues[1]}/${it.groupValues[2]}" } ?: ""
                val p = pctv.toInt().coerceIn(0, 100)
                // 本行匹配不到大小时只显示百分比
                val size = Regex("(\\d+(?:\\.\\d+)?)%\\s+of\\s+~?\\s*([\\d.]+\\s*\\S+)")
                    .find(line)?.let { " · ${it.groupValues[2]}" } ?: ""
                progress("下载中$item ${p}%$size", p)
            }
            // Stored after handling, so the item label applies to the progress lines that follow.
            if (line.contains("Downloading item")) curItem = line
        }
        // Checked before import so that a cancelled download never reaches the album.
        if (Downloader.cancelRequested) throw Cancelled()
        files.forEachIndexed { i, f ->
            val name = if (files.size > 1) "$base-${i + 1}" else base
            progress("正在保存到相册" + (if (files.size > 1) " ${i + 1}/${files.size}" else "") + "…", -1)
            // Passing cleanup lets a later failure or cancel undo the imports; the import's own
            // progress is ignored.
            val uri = Saver.importFile(this, f, name, cleanup,
                cancelled = { Downloader.cancelRequested },
                onProgress = { _, _ -> })
            saved.add(uri.toString())
            f.delete()
        }
    }

    /**
     * Returns -1 when the total is unknown; otherwise a clamped percentage, e.g. 512 of 2048 gives
     * 25.
     */
    private fun pct(done: Long, total: Long): Int =
        if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else -1

    private fun sizeText(done: Long, total: Long): String {
        // Divides by 2^20, so 5242880 bytes prints as "5.0 MB".
        fun mb(b: Long) = String.format("%.1f MB", b / 1_048_576.0)
        return if (total > 0) "${mb(done)} / ${mb(total)}" else mb(done)
    }

    private fun finish(job: Job, status: String, msg: String, uris: List<String>) {
        // The entry's URI list is replaced, so it ends empty for cancelled or failed jobs.
        History.update(this, job.key) { it.status = status; it.message = msg; it.uris.clear(); it.uris.addAll(uris) }
        // Bus gets 100 for done and partial, and -1 for failed and cancelled.
        Bus.post(Bus.State(job.key, status, if (status == "failed" || status == "cancelled") -1 else 100, msg))
        if (status == "cancelled") {
            // 先清掉上一条结果通知，再发一条取消提示
            runCatching { getSystemService(NotificationManager::class.java).cancel(NOTIF_ID + 1) }
            showNotif("已取消下载：${job.post.title.take(20)}", 100, false, force = true)
        } else {
            // Forced past the throttle and not ongoing, so it goes to ID NOTIF_ID+1 and stays
            // after the foreground notification is removed.
            showNotif("${job.post.title.take(20)}：$msg", 100, false, force = true)
        }
    }

    // ---------- 通知 ----------
    private fun showNotif(text: String, pct: Int, ongoing: Boolean, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Progress updates within 500 ms are dropped; forced updates always show and reset the
        // clock.
        if (!force && now - lastNotif < 500) return
        lastNotif = now
        // Ongoing updates replace the foreground notification, and result messages use the next
        // ID.
        try { getSystemService(NotificationManager::class.java).notify(if (ongoing) NOTIF_ID else NOTIF_ID + 1, notif(text, pct, ongoing)) }
        catch (_: Exception) {}
    }

    private fun notif(text: String, pct: Int, ongoing: Boolean): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = NotificationCompat.Builder(this, CH)
            .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle("拾影").setContentText(text)
            .setOnlyAlertOnce(true).setOngoing(ongoing).setContentIntent(open)
        if (ongoing) {
            // A negative pct shows an indeterminate bar; otherwise the bar is filled to pct out of
            // 100.
            b.setProgress(100, pct.coerceAtLeast(0), pct < 0)
            // 通知上直接取消当前任务
            val cancel = PendingIntent.getService(this, 1,
                Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL)
                    .putExtra(EXTRA_KEY, runningKey),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "取消", cancel)
        }
        return b.build()
    }

    companion object {
        private const val NOTIF_ID = 1001   // 进行中通知；完成/失败另用 1002
        private const val CH = "downloads"
        const val ACTION_CANCEL = "com.syvitra.shiying.CANCEL_DOWNLOAD"
        const val EXTRA_KEY = "key"

        /**
         * These live in the companion, so they are shared across the process and outlive any one
         * service instance.
         */
        private val queue = ConcurrentLinkedQueue<Job>()
        /**
         * Keys that are queued or running. A key leaves when its job finishes or is cancelled
         * while still queued.
         */
        val active: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile var runningKey: String? = null
            private set

        /** 入队；返回 key */
        fun enqueue(ctx: Context, post: Post): String {
            // Lowercased platform name, the first 40 characters of the post id, and the current
            // time in milliseconds.
            val key = "${post.platform.name.lowercase()}-${post.id.take(40)}-${System.currentTimeMillis()}"
            // Written before queueing so the UI shows the job as waiting right away.
            History.put(ctx, History.Entry(key, post.id, post.title, post.author, post.isImages,
                System.currentTimeMillis(), "running", "等待下载",
                ArrayList(), post.cover,
                post.platform.name, post.link))
            active.add(key)
            queue.add(Job(key, post))
            Bus.post(Bus.State(key, "running", -1, "等待下载…"))
            // Called for every enqueue; onStartCommand ensures only one loop runs.
            ContextCompat.startForegroundService(ctx, Intent(ctx, DownloadService::class.java))
            return key
        }

        /**
         * A queued job is finished here. The running job is only signalled, and loop records its
         * cancelled outcome. If the key matches neither, nothing happens.
         */
        fun cancel(ctx: Context, key: String?) {
            val k = key ?: runningKey ?: return
            // 队列里还没开始的，直接移除
            val waiting = queue.firstOrNull { it.key == k }
            // The check on remove covers a loop that has just polled the same job; in that case
            // control falls through to the running-job branch.
            if (waiting != null && queue.remove(waiting)) {
                active.remove(k)
                History.update(ctx, k) { it.status = "cancelled"; it.message = "已取消下载" }
                Bus.post(Bus.State(k, "cancelled", -1, "已取消下载"))
                return
            }
            if (k == runningKey) {
                Downloader.cancelNow()
                Engine.cancel(k)
                // 收尾（cancelled）由正在跑的 loop 写。
            }
        }

        /**
         * Cancels every queued job first, then signals whichever job is running, whatever its key.
         */
        fun cancelAll(ctx: Context) {
            queue.toList().forEach { cancel(ctx, it.key) }
            Downloader.cancelNow()
            runningKey?.let { Engine.cancel(it) }
        }

        fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = ctx.getSystemService(NotificationManager::class.java)
                // The channel is created once, on Android O and later, at low importance so
                // progress updates make no sound.
                if (nm.getNotificationChannel(CH) == null)
                    nm.createNotificationChannel(NotificationChannel(
                        CH, "下载进度", NotificationManager.IMPORTANCE_LOW))
            }
        }
    }
}
