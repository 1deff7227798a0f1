/*
 * Keeps the download history as one JSON array string in shared preferences, with the parsed list
 * cached in memory after the first read. Every public method takes the lock and works on that one
 * cached list: mutators change it in place and then write the whole list back with apply(). all()
 * hands out copies, so edits to the returned entries never reach the cache. Newest entries sit at
 * the front.
 */
package com.syvitra.shiying

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** 下载历史：JSON 数组持久化到 SP。 */
object History {
    private const val PREF = "history"
    private val lock = Any()
    /**
     * Null until load() first runs; after that it is the single live list that every method
     * changes and saves.
     */
    private var cache: MutableList<Entry>? = null

    data class Entry(
        val key: String,
        val id: String,
        val title: String,
        val author: String,
        val isImages: Boolean,
        val time: Long,
        var status: String,    // running / failed 等
        var message: String,
        val uris: MutableList<String>,
        val cover: String?,
        val platform: String = "DOUYIN",
        val link: String = ""
    ) {
        fun toJson() = JSONObject()
            .put("key", key).put("id", id).put("title", title).put("author", author)
            .put("images", isImages).put("time", time).put("status", status)
            .put("message", message).put("uris", JSONArray(uris))
            .put("cover", cover ?: "")
            .put("platform", platform).put("link", link)
        companion object {
            // Missing fields fall back to empty strings, false or 0. An empty cover becomes null,
            // matching toJson writing a null cover as "". An empty platform becomes "DOUYIN".
            fun from(o: JSONObject) = Entry(
                key = o.optString("key"), id = o.optString("id"), title = o.optString("title"),
                author = o.optString("author"), isImages = o.optBoolean("images"),
                time = o.optLong("time"), status = o.optString("status"),
                message = o.optString("message"),
                uris = o.optJSONArray("uris")?.let { a -> (0 until a.length()).map { a.optString(it) }.toMutableList() } ?: mutableListOf(),
                cover = o.optString("cover").ifEmpty { null },
                platform = o.optString("platform").ifEmpty { "DOUYIN" },
                link = o.optString("link")
            )
        }
        /** UI 显示用的 tag */
        val platformLabel: String get() = Platform.byName(platform)?.label ?: "抖音"
        /** 重新解析的入口：link 优先，否则按 id 拼 */
        val reparseLink: String get() =
            link.ifEmpty {
                if (isImages) "https://www.douyin.com/note/$id"
                else "https://www.douyin.com/video/$id"
            }
    }

    private fun load(ctx: Context): MutableList<Entry> {
        // Once cached, shared preferences are never read again, so the list stays authoritative
        // for the life of the process.
        cache?.let { return it }
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("list", "[]") ?: "[]"
        // Unparseable JSON gives an empty list, which the next save then overwrites. Array items
        // that are not objects are skipped.
        val list = try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Entry::from) }.toMutableList()
        } catch (_: Exception) { mutableListOf() }
        cache = list
        return list
    }

    private fun save(ctx: Context, list: List<Entry>) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("list", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    /** 不在 activeKeys 中的 running 条目修正为 failed。 */
    fun fixStale(ctx: Context, activeKeys: Set<String>) = synchronized(lock) {
        val list = load(ctx); var changed = false
        list.forEach { e ->
            if (e.status == "running" && e.key !in activeKeys) {
                e.status = "failed"; e.message = "下载被中断"; changed = true
            }
        }
        if (changed) save(ctx, list)
    }

    /**
     * Each entry and its uris list are copied, so callers cannot change status, message or uris in
     * the cache.
     */
    fun all(ctx: Context): List<Entry> = synchronized(lock) { load(ctx).map { it.copy(uris = it.uris.toMutableList()) } }

    fun put(ctx: Context, e: Entry) = synchronized(lock) {
        val list = load(ctx)
        // Removing any entry with the same key first means re-putting a key moves it to the front
        // instead of duplicating it.
        list.removeAll { it.key == e.key }
        list.add(0, e)
        // The list is capped at 200 by dropping from the end: with 201 entries, the oldest (last)
        // one goes.
        while (list.size > 200) list.removeAt(list.size - 1)
        save(ctx, list)
    }

    /**
     * Returns null and saves nothing when no entry has the key; f runs while the lock is held.
     */
    fun update(ctx: Context, key: String, f: (Entry) -> Unit): Unit? = synchronized(lock) {
        val list = load(ctx)
        list.firstOrNull { it.key == key }?.let { e -> f(e); save(ctx, list) }
    }

    fun remove(ctx: Context, key: String) = synchronized(lock) {
        val list = load(ctx); list.removeAll { it.key == key }; save(ctx, list)
    }

    fun clear(ctx: Context) = synchronized(lock) { val list = load(ctx); list.clear(); save(ctx, list) }

    fun firstUri(e: Entry): Uri? = e.uris.firstOrNull()?.let(Uri::parse)
}
