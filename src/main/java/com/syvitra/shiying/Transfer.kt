/*
 * Copies one stream into another in a loop. It checks the cancel callback before each write and
 * throttles progress reports.
 */
package com.syvitra.shiying

import java.io.InputStream
import java.io.OutputStream

/** 流式拷贝（粗粒度进度回调，约每 200ms 一次），同时检查取消。 */
object Transfer {
    fun copy(
        ins: InputStream, os: OutputStream, total: Long, cancelled: () -> Boolean,
        buf: ByteArray = ByteArray(128 * 1024),
        first: Int = 0,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): Long {
        var done = 0L
        var lastReport = 0L
        // A nonzero first is a byte count already sitting in buf, so that chunk is written before
        // reading more.
        var n = if (first == 0) ins.read(buf) else first
        while (n >= 0) {
            if (cancelled()) throw Cancelled()
            if (n > 0) { os.write(buf, 0, n); done += n }
            val now = System.currentTimeMillis()
            // lastReport starts at 0, so the first pass always reports.
            if (now - lastReport > 200) { onProgress(done, total); lastReport = now }
            n = ins.read(buf)
        }
        if (cancelled()) throw Cancelled()
        // A non-positive total is replaced by done, so the final report reads as complete.
        onProgress(done, if (total > 0) total else done)
        return done
    }
}
