/*
 * Creates media-store entries for images and videos in a shared album folder and writes bytes into
 * them. open inserts the row and returns its uri with an output stream. The caller writes and
 * closes that stream, then finish publishes the entry or discard deletes it. importFile runs this
 * whole sequence for a local file, using Transfer.copy for progress and cancellation. exists
 * reports whether a saved entry is still present.
 */
package com.syvitra.shiying

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

object Saver {

    /**
     * Subfolder name used under both Pictures and Movies.
     */
    const val FOLDER = "拾影"

    /**
     * Returned by open; the caller owns out and must close it before calling finish or discard.
     */
    class Target(val uri: Uri, val out: OutputStream)

    fun extFor(mime: String?, isVideo: Boolean): String {
        /**
         * A null mime becomes empty, so it falls through to mp4 or jpg.
         */
        val m = mime?.lowercase() ?: ""
        /**
         * Matching is by substring in this order, e.g. "video/x-matroska" gives mkv and an
         * unrecognised "image/bmp" gives jpg.
         */
        return if (isVideo) when {
            m.contains("webm") -> "webm"
            m.contains("matroska") || m.contains("mkv") -> "mkv"
            else -> "mp4"
        } else when {
            m.contains("png") -> "png"
            m.contains("webp") -> "webp"
            m.contains("heic") -> "heic"
            m.contains("gif") -> "gif"
            else -> "jpg"
        }
    }

    /** 在公共「拾影」文件夹（图片→Pictures/拾影，视频→Movies/拾影）创建文件。 */
    fun open(ctx: Context, baseName: String, mime: String, isVideo: Boolean): Target {
        val ext = extFor(mime, isVideo)
        val displayName = "$baseName.$ext"
        // The stored MIME type is rebuilt from the chosen extension rather than taken from mime,
        // so the display name and type always agree.
        val type = when {
            isVideo -> when (ext) {
                "webm" -> "video/webm"
                "mkv" -> "video/x-matroska"
                else -> "video/mp4"
            }
            else -> when (ext) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                "heic" -> "image/heic"
                "gif" -> "image/gif"
                else -> "image/jpeg"
            }
        }
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, type)
            put(MediaStore.MediaColumns.TITLE, baseName)
        }
        val uri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the row is placed by relative path and marked pending, so
            // galleries hide it until finish clears the flag.
            val dir = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/$FOLDER")
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            uri = resolver.insert(
                if (isVideo) MediaStore.Video.Media.getContentUri("external_primary")
                else MediaStore.Images.Media.getContentUri("external_primary"),
                values
            )
        } else {
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStoragePublicDirectory(
                if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES), FOLDER)
            // Older versions write to a real file path, so the folder is created here and a free
            // name is picked by hand.
            dir.mkdirs()
            var f = File(dir, displayName)
            var idx = 1
            // E.g. if "a.jpg" exists it tries "a (1).jpg", then "a (2).jpg", until one is free.
            while (f.exists()) { f = File(dir, "$baseName ($idx).$ext"); idx++ }
            values.put(MediaStore.MediaColumns.DATA, f.absolutePath)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
            uri = resolver.insert(
                if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
        }
        // insert returns null when the row cannot be created.
        if (uri == null) throw IOException("无法在相册中创建文件（存储空间不足或没有权限）")
        // If no stream can be opened, the just-inserted row is deleted so no empty entry is left,
        // then the error is raised.
        val out = try { resolver.openOutputStream(uri, "w") } catch (e: Exception) { null }
            ?: run {
                runCatching { resolver.delete(uri, null, null) }
                throw IOException("无法写入相册文件")
            }
        return Target(uri, out)
    }

    fun finish(ctx: Context, uri: Uri) {
        // Only newer versions set the pending flag in open, so older ones need no update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val v = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            ctx.contentResolver.update(uri, v, null, null)
        }
    }

    /** 把文件复制到相册（并处理清理 / 取消 / 进度）。 */
    fun importFile(
        ctx: Context,
        f: File,
        baseName: String,
        cleanup: JobCleanup?,
        cancelled: () -> Boolean,
        onProgress: (Long, Long) -> Unit
    ): Uri {
        val ext = f.extension.lowercase()
        // The type comes from the file extension alone. mov and m4v count as video but fall to
        // video/mp4, so "clip.mov" is saved as "baseName.mp4".
        val isVid = ext in setOf("mp4", "webm", "mkv", "mov", "m4v")
        val mime = when (ext) {
            "webm" -> "video/webm"; "mkv" -> "video/x-matroska"; "mp4" -> "video/mp4"
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"
            "gif" -> "image/gif"; else -> if (isVid) "video/mp4" else "image/jpeg"
        }
        val target = open(ctx, baseName, mime, isVid)
        // The uri is passed to cleanup before copying begins, and it is removed from cleanup again
        // only on failure.
        cleanup?.addUri(target.uri.toString())
        try {
            FileInputStream(f).use { ins ->
                target.out.use { os ->
                    Transfer.copy(ins, os, f.length(), cancelled, onProgress = onProgress)
                }
            }
            // Both streams are closed by use before finish runs, and a failing finish is also
            // caught below.
            finish(ctx, target.uri)
            return target.uri
        } catch (t: Throwable) {
            // Any failure, including the Cancelled thrown by Transfer.copy, deletes the partial
            // entry and then rethrows.
            discard(ctx, target.uri)
            cleanup?.forgetUri(target.uri.toString())
            throw t
        }
    }

    /**
     * Errors from delete are ignored, so this can be called on an entry that is already gone.
     */
    fun discard(ctx: Context, uri: Uri) { runCatching { ctx.contentResolver.delete(uri, null, null) } }

    /** 查询媒体库里该条目是否还在（用户删了图库项就返回 false）。 */
    fun exists(ctx: Context, uri: Uri): Boolean = try {
        // A null cursor, an empty result or any query exception all count as missing.
        ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
            ?.use { it.moveToFirst() } ?: false
    } catch (e: Exception) { false }
}
