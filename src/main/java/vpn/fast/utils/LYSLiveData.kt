package vpn.fast.utils

import android.util.Log
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * MutableLiveData whose observers, unless skipSync is true, start at the current version and so
 * skip any value set before they registered.
 */
class LYSLiveData<T> : MutableLiveData<T> {


    constructor() : super()

    constructor(value: T) : super(value)


    /**
     * 注册订阅内容变化的观察者
     */
    fun observe(owner: LifecycleOwner, observer: Observer<in T>, skipSync: Boolean = false) {
        // Sync must run after super.observe: the observer's wrapper only exists in mObservers once
        // registered, and the lookup would return null before that. Until then mVersion is held at
        // -1, LiveData's start version, so an owner that is already started gets no old value.
        val version = if (skipSync) null else swapVersion(-1)
        super.observe(owner, observer)
        if (!skipSync) {
            version?.let { swapVersion(it) }
            syncChangedVersion(this as MutableLiveData<Any>, observer)
        }
    }

    /**
     * 注册订阅内容变化的观察者
     */
    fun observeForever(observer: Observer<in T>, skipSync: Boolean = false) {
        // Registering activates the observer at once, so mVersion is held as in observe.
        val version = if (skipSync) null else swapVersion(-1)
        super.observeForever(observer)
        if (!skipSync) {
            version?.let { swapVersion(it) }
            syncChangedVersion(this as MutableLiveData<Any>, observer)
        }
    }

    /**
     * Sets LiveData's mVersion and returns the one it replaces, or null when it cannot be read.
     * A new observer starts at version -1, and is handed nothing while mVersion is -1 too.
     */
    private fun swapVersion(version: Int): Int? {
        return try {
            val field = MutableLiveData::class.java.superclass!!.getDeclaredField("mVersion")
            field.isAccessible = true
            (field.get(this) as Int).also { field.set(this, version) }
        } catch (e: Exception) {
            Log.e("LiveDataEventBus", e.toString())
            null
        }
    }

    /**
     * 反射把observer的mLastVersion同步为livedata的mVersion，避免新注册的observer收到注册前设置的旧值
     */
    private fun syncChangedVersion(data: MutableLiveData<Any>, observer: Observer<*>) {
        try {
            //获取到livedata的version版本号
            // mVersion and mObservers are declared on LiveData, the superclass of MutableLiveData.
            // If mVersion cannot be read, -1 is written.
            var liveField: Field? = MutableLiveData::class.java.superclass?.getDeclaredField("mVersion")
            liveField?.isAccessible = true
            val liveDataVersion = liveField?.get(data) as Int? ?: -1
            //获取到observer对应的版本号
            val observerMapField =
                MutableLiveData::class.java.superclass?.getDeclaredField("mObservers") ?: return
            observerMapField.isAccessible = true
            val observerMap = observerMapField.get(data) as? SafeIterableMap<*, *>

            val getMethod: Method = SafeIterableMap::class.java.getDeclaredMethod("get", Any::class.java)
            getMethod.isAccessible = true
            // SafeIterableMap.get returns the map entry keyed by this observer; the wrapper
            // holding mLastVersion is its value.
            val newObserver = getMethod.invoke(observerMap, observer)
            if (newObserver is Map.Entry<*, *>) {
                val entryValue = newObserver.value
                if (entryValue != null) {
                    liveField = entryValue.javaClass.superclass?.getDeclaredField("mLastVersion")
                    liveField?.isAccessible = true
                    liveField?.set(entryValue, liveDataVersion)
                }
            }
        } catch (e: Exception) {
            // A reflection failure is only logged; the observer stays registered without the
            // version sync.
            Log.e("LiveDataEventBus", e.toString())
        }
    }

}
