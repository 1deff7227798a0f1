/*
 * Records one job's temp files and written URIs so a failed job can be undone. rollback deletes
 * the temp files, passes each URI still recorded to the caller's deleter, ignores its failures,
 * and then forgets everything.
 */
package com.syvitra.shiying

import java.io.File

/** 跟踪一次作业的临时文件与已写入的 URI，供回滚时清理。 */
class JobCleanup {
    private val files = mutableListOf<File>()
    private val uris = mutableListOf<String>()

    @Synchronized fun addFile(f: File) { files += f }
    @Synchronized fun addUri(u: String) { uris += u }
    @Synchronized fun forgetUri(u: String) { uris -= u }
    @Synchronized fun uris(): List<String> = uris.toList()

    @Synchronized fun deleteTemp() { files.forEach(File::deleteRecursively); files.clear() }

    @Synchronized fun rollback(deleteUri: (String) -> Unit) {
        deleteTemp(); uris.forEach { runCatching { deleteUri(it) } }; uris.clear()
    }
}
