package vpn.fast

import android.content.Intent
import android.os.Looper
import fast.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import vpn.fast.p.MainActivity
import vpn.fast.p.StartActivity

@RunWith(AppRunner::class)
class AppStartTest {
    @Test
    fun launchEventReachesEventsHost() {
        waitUntil { Backend.shared.events.any { "\"pages\"" in it } }
        assertTrue(Backend.shared.events.first { "\"pages\"" in it }.contains("\"pkg\":\"free.fast.vpn.com\""))
    }

    @Test
    fun splashOpensMainScreen() {
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }
}
