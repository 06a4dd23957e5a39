/*
 * Checks the start sequence: the launch event sent when the application starts, the cold splash
 * that fills its progress and opens the main screen, the hot splash that only signals bus key 4,
 * and the return to the foreground that opens the hot splash. Events the app logs under the EVENT
 * tag are read back through ShadowLog.
 */
package vpn.fast

import android.content.Intent
import android.os.Build
import android.os.Looper
import androidx.lifecycle.Observer
import fast.stubs.Backend
import java.time.Duration
import org.json.JSONArray
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import vpn.fast.main.TestAty
import vpn.fast.p.MainActivity
import vpn.fast.p.StartActivity
import vpn.fast.utils.LiveDataEventBus

@RunWith(AppRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Messages the app logged under the tag, which is EVENT unless another is given.
     */
    private fun events(tag: String = "EVENT") = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun launchEventReachesEventsHost() {
        // The launch event is the one with a pages field. It is a JSON array whose first object
        // holds build, which is "Build/" followed by the sandbox's release string.
        waitUntil { Backend.shared.events.any { "\"pages\"" in it } }
        val launch = Backend.shared.events.first { "\"pages\"" in it }
        assertTrue(launch.contains("\"pkg\":\"free.fast.vpn.com\""))
        assertEquals("Build/" + Build.VERSION.RELEASE, JSONArray(launch).getJSONObject(0).getString("build"))
    }

    @Test
    fun coldSplashFillsProgressForThreeSecondsThenOpensMainScreen() {
        val controller = Robolectric.buildActivity(StartActivity::class.java).create()
        val splash = controller.get()
        // Back is ignored during the splash, so the activity does not finish.
        splash.onBackPressed()
        assertFalse(splash.isFinishing)
        val start = SystemClock.uptimeMillis()
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // 10000 is a ClipDrawable's top level, which means the progress clip is fully shown.
        assertEquals(10000, splash.progressClip.level)
        // SystemClock here is Robolectric's clock, so at least 2900 ms of it must have passed by
        // the time idle returns.
        assertTrue(SystemClock.uptimeMillis() - start >= 2900)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        assertTrue("fs_loading_coldstart_complete" in events())
    }

    @Test
    fun hotSplashPostsBusKey4() {
        var done = false
        // The observer is bound to TestAty, which setup leaves resumed, so it stays active while
        // the splash runs; use closes it afterwards.
        Robolectric.buildActivity(TestAty::class.java).setup().use {
            LiveDataEventBus.register(it.get(), Observer<Any> { done = true }, 4)
            Robolectric.buildActivity(StartActivity::class.java, Intent().putExtra("isHot", true)).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        }
        assertTrue(done)
        // peek leaves the queue unchanged; null shows the hot splash started no activity.
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertTrue("fs_loading_hotstart_complete" in events())
    }

    @Test
    fun returningToForegroundOpensHotSplash() {
        val screen = Robolectric.buildActivity(TestAty::class.java).setup()
        // Stopping the only visible screen puts the app in the background, and starting it again
        // counts as a return to the foreground.
        screen.pause().stop()
        assertNull(shadowOf(app).peekNextStartedActivity())
        screen.start()
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(StartActivity::class.java.name, splash.component?.className)
        assertTrue(splash.getBooleanExtra("isHot", false))
        screen.close()
    }
}
