package com.syvitra.shiying

import android.content.Context

/** Tiny key/value store backed by the "kv" SharedPreferences file. */
object Kv {
    fun get(ctx: Context, k: String): String? =
        ctx.getSharedPreferences("kv", Context.MODE_PRIVATE).getString(k, null)

    /**
     * apply() writes to disk asynchronously, but a get() right after already sees the new value.
     */
    fun set(ctx: Context, k: String, v: String) {
        ctx.getSharedPreferences("kv", Context.MODE_PRIVATE).edit().putString(k, v).apply()
    }
}
