package vpn.fast

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.github.shadowsocks.Tunnel
import com.github.shadowsocks.preference.DataStore
import fast.stubs.Backend
import free.fast.vpn.com.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import vpn.fast.b.LocationItem
import vpn.fast.b.LocationList
import vpn.fast.b.SevState
import vpn.fast.b.VpnDetile
import vpn.fast.main.MainManager
import vpn.fast.p.EndingPage
import vpn.fast.p.LocAty
import vpn.fast.p.MainActivity
import vpn.fast.p.r.LocListRepository

@RunWith(AppRunner::class)
class ConnectionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val states = mutableListOf<Int>()
    private val observer = Observer<SevState> { states.add(it.connState) }
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun openMainScreen() {
        ShadowVpnService.setPrepareResult(null) // VPN consent given before
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        MainManager.vpnConnState.observeForever(observer)
        // Cleared right after registering, so any state delivered at registration is not counted.
        states.clear()
    }

    @After
    fun closeMainScreen() {
        // Only a live connection is torn down, but the wait below applies to every test, including
        // those that never connected.
        if (MainManager.isConnted()) MainManager.disconn(false) {}
        waitUntil { MainManager.vpnConnState.value!!.connState == SevState.NO_CONN }
        MainManager.vpnConnState.removeObserver(observer)
        screen.close()
    }

    private fun text(id: Int) = screen.get().findViewById<TextView>(id).text.toString()

    /**
     * generateSequence stops at the first null, so if no EndingPage intent is left, first throws
     * NoSuchElementException; other started intents are dropped on the way.
     */
    private fun endPage(): Intent = generateSequence { shadowOf(app).nextStartedActivity }
        .first { it.component?.className == EndingPage::class.java.name }

    private fun openServerList(): LocAty {
        val list = Robolectric.buildActivity(LocAty::class.java).setup().get()
        val view = list.findViewById<ExpandableListView>(R.id.sev_content_view)
        // The list loads on another thread; two groups with United States first mean
        // Backend.shared's answer is shown.
        waitUntil { view.expandableListAdapter.groupCount == 2 && view.expandableListAdapter.getGroup(0).toString().contains("United States") }
        view.expandGroup(0)
        return list
    }

    private fun pickFirstServer(list: LocAty) {
        // In an ExpandableListView with group 0 expanded, flat position 0 is that group's header
        // and position 1 is its first child.
        list.findViewById<ExpandableListView>(R.id.sev_content_view).performItemClick(null, 1, 0)
    }

    @Test
    fun mainScreenRestoresLastChoice() {
        // With no stored choice, the main screen offers smart connect.
        assertEquals("Smart connect", text(R.id.main_sev_tv))
        LocListRepository.saveServerList(listOf(LocationList(9, 9, 0, "de", "Stored").apply {
            itemList = listOf(LocationItem().apply { iId = 901; gId = 9; iName = "Berlin"; iconName = "de"; ipList = listOf("127.0.0.9") })
        }))
        // Stored id 901 matches Berlin in the saved group, so a newly created main screen shows
        // that name instead of smart connect.
        DataStore.lastConnId = 901
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            assertEquals("Berlin", it.get().findViewById<TextView>(R.id.main_sev_tv).text.toString())
        }
    }

    @Test
    fun directConnectToPickedServer() {
        val list = openServerList()
        pickFirstServer(list)
        // The list closes as soon as a server is picked, and the connection carries on in the
        // background.
        assertTrue(list.isFinishing)
        waitUntil { MainManager.isConnted() }
        // The pick is stored as lastConnId, the value mainScreenRestoresLastChoice sets by hand.
        assertEquals(101L, DataStore.lastConnId)
        assertEquals("New York", text(R.id.main_sev_tv))
        // A direct pick goes straight to CONNING and then CONNTED, with no state before them.
        assertEquals(listOf(SevState.CONNING, SevState.CONNTED), states)
        // Host, port, password and cipher all come from New York's entry.
        assertEquals(Tunnel.Server("127.0.0.1", 8388, "ny-pass", "aes-256-gcm"), Tunnel.server)
        // The connection event arrives later; fin carries the port and which tells a chosen server
        // from a smart one.
        waitUntil { Backend.shared.events.any { "\"proxy\":\"127.0.0.1\"" in it } }
        val event = Backend.shared.events.last { "\"proxy\"" in it }
        assertTrue(event.contains("\"fin\":8388") && event.contains("\"which\":\"choice\""))
        // The result page opens with isSucc true after a successful connect.
        assertTrue(endPage().getBooleanExtra("isSucc", false))
        waitUntil { text(R.id.action_btn) == "Connected" }
    }

    @Test
    fun smartConnectNeverPicksTheSameServerTwiceInARow() {
        // A plain View serves as the clicked view. Smart connect gets 20 s, twice the default
        // wait.
        openServerList().performSmartConn(View(app))
        waitUntil(20000) { MainManager.isConnted() }
        val first = Tunnel.server!!.host
        assertTrue(Backend.shared.events.last { "\"proxy\"" in it }.contains("\"which\":\"smart\""))
        // A tap while connected disconnects; the next tap, from idle, connects again.
        screen.get().findViewById<View>(R.id.action_btn).performClick()
        waitUntil { MainManager.vpnConnState.value!!.connState == SevState.NO_CONN }
        screen.get().findViewById<View>(R.id.action_btn).performClick()
        waitUntil(20000) { MainManager.isConnted() }
        assertTrue(Tunnel.server!!.host in listOf("127.0.0.1", "127.0.0.2", "127.0.0.3"))
        // The chooser skips the previous pick while another server answers, so the second host
        // differs from the first.
        assertNotEquals(first, Tunnel.server!!.host)
    }

    @Test
    fun disconnectAfterConfirmingAnotherPickOpensDisconnectedResult() {
        // Connects by id without the list screen; 201 is a server the list holds.
        MainManager.startDerictConn("201")
        waitUntil { MainManager.isConnted() }
        // Takes the first result page, so the later endPage finds the one for the disconnect.
        endPage()
        states.clear()
        val list = openServerList()
        pickFirstServer(list)
        // Picking another server while connected asks first, with the close_sev_tips text.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.close_sev_tips), dialog.findViewById<TextView>(R.id.dialog_subtitle).text)
        dialog.findViewById<View>(R.id.dialog_action).performClick()
        waitUntil { MainManager.vpnConnState.value!!.connState == SevState.NO_CONN }
        // Confirming only disconnects: the states are DISCONNTING then NO_CONN, with no connect to
        // the new pick.
        assertEquals(listOf(SevState.DISCONNTING, SevState.NO_CONN), states)
        assertFalse(endPage().getBooleanExtra("isSucc", true))
        waitUntil { text(R.id.action_btn) == "Connect" }
    }

    @Test
    fun unknownServerEndsIdle() {
        // 999 is not in the server list, so the attempt starts and then falls back to idle.
        MainManager.startDerictConn("999")
        // Waits for exactly two states so that the list compared below is complete.
        waitUntil { states.size == 2 }
        assertEquals(listOf(SevState.CONNING, SevState.NO_CONN), states)
    }

    @Test
    fun refusedVpnConsentShowsToast() {
        // A non-null prepare intent means consent is needed, so the tap starts that intent for a
        // result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        screen.get().findViewById<View>(R.id.action_btn).performClick()
        val prompt = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", prompt.intent.action)
        // Answers the consent prompt with RESULT_CANCELED, as a refusal from the user would.
        shadowOf(screen.get()).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        // A refused prompt never starts a connection, so no state is reported.
        assertTrue(states.isEmpty())
        // Another service mode needs no VPN consent: the tap connects without asking.
        app.getSharedPreferences("data_store", 0).edit().putString("serviceMode", "proxy").commit()
        // The screen's current choice is set to server 201 by hand so that the tap has a server to
        // connect to.
        screen.get().currentConn = VpnDetile().apply { connItem = LocationItem().apply { iId = 201 } }
        screen.get().findViewById<View>(R.id.action_btn).performClick()
        waitUntil { MainManager.isConnted() }
    }
}
