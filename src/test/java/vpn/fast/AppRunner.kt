/*
 * Holds the runner that every test class here uses, plus a polling helper that tests call to wait
 * for work on other threads.
 */
package vpn.fast

import android.os.Looper
import fast.stubs.Backend
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.time.Duration

/**
 * Robolectric with the backend replacement started, and the settings pointed at it, before the
 * app is created. The replacement and Gson are shared by the JVM, not loaded again per sandbox.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Runs when the runner is built, before any sandbox creates the application, so the app reads
     * these hosts at start. A test that changes them must set them back.
     */
    init {
        System.setProperty("fast.backend", Backend.shared.url)
        System.setProperty("fast.events", Backend.shared.url)
    }

    /**
     * Keeps the default configuration and only adds two package exclusions, so Backend.shared is
     * the same object in every test of the run.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("fast.stubs").doNotAcquirePackage("com.google.gson").build()
}

/**
 * Runs the main looper, its clock going on with real time, until the condition holds (network
 * answers and pings arrive on other threads).
 */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    // The condition is checked before each step, so one that already holds returns at once.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Each step lets 10 ms of looper time and 10 ms of real time pass, so results that other
        // threads post to the main thread get run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
