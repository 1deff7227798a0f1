/*
 * Stores the latest State per key and delivers each posted state to listeners on the main thread,
 * so late listeners can read current progress from states.
 */
package com.syvitra.shiying

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/** 进度总线：发布状态，监听者在主线程收到。最新状态存在内存里，后打开的列表也能拿到当前进度。 */
object Bus {
    data class State(val key: String, val status: String, val pct: Int, val text: String)

    private val listeners = LinkedHashSet<(State) -> Unit>()
    val states = ConcurrentHashMap<String, State>()
    private val main = Handler(Looper.getMainLooper())

    fun add(l: (State) -> Unit) { listeners.add(l) }
    fun remove(l: (State) -> Unit) { listeners.remove(l) }

    fun post(s: State) {
        states[s.key] = s
        // Iterating a copy lets a listener add or remove listeners during dispatch.
        main.post { listeners.toList().forEach { it(s) } }
    }
}
