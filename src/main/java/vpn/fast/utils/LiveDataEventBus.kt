/*
 * Keeps one LYSLiveData per integer key, created on first use by register, setValue or postValue,
 * so senders and observers can come in any order. The map is locked during each lookup. The cast
 * is unchecked, so every user of a key must agree on its value type.
 */
package vpn.fast.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * One LYSLiveData per key. Keys: 0 update detail, 1 IP ban, 2 chosen server, 4 hot start done.
 */
object LiveDataEventBus {
    private val bus = HashMap<Int, LYSLiveData<Any>>()

    @Suppress("UNCHECKED_CAST")
    private fun <T> get(key: Int): LYSLiveData<T> =
        synchronized(bus) { bus.getOrPut(key) { LYSLiveData() } } as LYSLiveData<T>

    /**
     * With skipSync true, the value held at registration is delivered too; otherwise only later
     * values arrive.
     */
    fun <T> register(owner: LifecycleOwner, observer: Observer<T>, key: Int, skipSync: Boolean = false) {
        get<T>(key).observe(owner, observer, skipSync)
    }

    // Main thread only.
    fun setValue(key: Int, value: Any) {
        get<Any>(key).value = value
    }

    // From any thread; delivered on the main thread.
    fun postValue(key: Int, value: Any) {
        get<Any>(key).postValue(value)
    }
}
