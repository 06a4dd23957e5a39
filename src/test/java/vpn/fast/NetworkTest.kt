/*
 * Sends requests through OkHttpUtils to Backend.shared and checks what each outcome leads to. A
 * decoded answer goes to onSuccess, and the country code it carries is kept. Update and ban
 * statuses open dialogs on the main screen, and other failures map to ErrorCode values. Event
 * posting is checked, including the move to the next events host after a failure. Host properties,
 * minVersion and RxJava hooks are put back after every test.
 */
package vpn.fast

import android.widget.TextView
import fast.stubs.Backend
import free.fast.vpn.com.R
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import vpn.fast.main.EventController
import vpn.fast.main.SSEvent
import vpn.fast.n.ErrorCode
import vpn.fast.n.OkHttpUtils
import vpn.fast.p.MainActivity

@RunWith(AppRunner::class)
class NetworkTest {
    private val backendUrl = Backend.shared.url

    @After
    fun restore() {
        // Tests may raise minVersion. 1.0.0 is the app's own version, so later requests do not hit
        // the update status.
        Backend.shared.data.addProperty("minVersion", "1.0.0")
        System.setProperty("fast.backend", backendUrl)
        System.setProperty("fast.events", backendUrl)
        // Removes the TestScheduler installed as the computation scheduler.
        RxJavaPlugins.reset()
    }

    /** The answer of one request: the JSON given to onSuccess, or the code given to onFailed. */
    private fun get(path: String): Any {
        // Stays null until one of the callbacks runs on another thread; waitUntil polls it.
        var result: Any? = null
        OkHttpUtils.normalGet(path, object : OkHttpUtils.FastCallBack() {
            override fun onSuccess(json: String) { result = json }
            override fun onFailed(code: ErrorCode) { result = code }
        })
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun decodedAnswerReachesOnSuccessAndCountryCodeIsKept() {
        // With nwId=102, Backend.shared answers status 0 and target 127.0.0.2.
        val json = JSONObject(get("/api/v1/fool/?nwId=102") as String)
        assertEquals(0, json.getInt("status"))
        assertEquals("127.0.0.2", json.getJSONObject("d").getString("target"))
        // The country code 2840 from the answer is kept. pkgUrl then joins the package, the
        // version and that code onto a path that already has a query, using &.
        assertEquals(2840, OkHttpUtils.getCountID())
        assertTrue(OkHttpUtils.pkgUrl("/x/?a=1").endsWith("/x/?a=1&pcom=free.fast.vpn.com&ver=1.0.0&ctrcode=2840"))
    }

    @Test
    fun updateStatusOpensUpdateDialogOnMainScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Raised inside use, after setup, so only the request below sees minVersion 2.0.0
            // above the app's 1.0.0.
            Backend.shared.data.addProperty("minVersion", "2.0.0")
            assertEquals(ErrorCode.Update, get("/api/v1/see/"))
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            // The dialog shows the version carried in the answer, 1.1.0, not the minVersion.
            assertEquals("1.1.0", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.update_version).text)
        }
    }

    @Test
    fun banStatusOpensBanDialogOnMainScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // With country id 7001, Backend.shared answers with the ban status.
            OkHttpUtils.setCountID(7001)
            assertEquals(ErrorCode.BAN, get("/api/v1/see/"))
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(it.get().getString(R.string.ip_ban_tips),
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_subtitle).text)
        }
    }

    @Test
    fun unknownStatusMalformedBodyAndNetworkFailure() {
        // An unknown status, like a body that cannot be read, ends as UnKnown rather than
        // NetworkError.
        assertEquals(ErrorCode.UnKnown, get("/api/v1/fool/?nwId=999"))
        assertEquals(ErrorCode.UnKnown, get("/api/v1/none/"))
        // Nothing listens on loopback port 1, so the request fails before any answer and maps to
        // NetworkError.
        System.setProperty("fast.backend", "http://127.0.0.1:1")
        assertEquals(ErrorCode.NetworkError, get("/api/v1/see/"))
    }

    @Test
    fun eventIsPosted() {
        EventController.newEvent().post("fs_test_event")
        // The event name is logged by the time post returns, so no wait is needed.
        assertTrue(ShadowLog.getLogsForTag("EVENT").any { it.msg == "fs_test_event" })
    }

    @Test
    fun connectionEventMovesToNextHostAfterFailure() {
        val clock = TestScheduler()
        // The retry delay runs on the computation scheduler, which this TestScheduler replaces so
        // time can be moved by hand.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // A comma-separated list of hosts: the first refuses connections and the second is
        // Backend.shared.
        System.setProperty("fast.events", "http://127.0.0.1:1,$backendUrl")
        // Level 4242 is used only here, so events from other tests are not counted.
        val sent = { Backend.shared.events.filter { "\"level\":4242" in it } }
        val before = sent().size
        SSEvent().postConnEvent(8390, "127.0.0.3", true, 4242)
        waitUntil { ShadowLog.getLogsForTag("LogEvent").any { "postCONNEvent Failed" in it.msg } }
        // Nothing arrived from the first attempt, because its host refused.
        assertEquals(before, sent().size)
        // the retry is scheduled from an io thread: the clock goes on until it has run
        waitUntil { clock.advanceTimeBy(10, TimeUnit.SECONDS); sent().size > before }
        // Each event is sent as a one-element JSON array; the brackets are stripped to read the
        // object and its show part.
        val event = JSONObject(sent().last().removeSurrounding("[", "]")).getJSONObject("show")
        assertEquals("127.0.0.3", event.getString("proxy"))
        assertEquals("smart", event.getString("which"))
        assertEquals(8390, event.getInt("fin"))
    }
}
