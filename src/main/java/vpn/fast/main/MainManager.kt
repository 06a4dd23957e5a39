/*
 * Each connect is a chain: beginConn sets CONNING and starts an interstitial dispatcher,
 * MainRepository fetches server data, connect starts Tunnel, and the listener set by initServer
 * maps Tunnel states to CONNTED or NO_CONN. Fields carry the connect mode, start time and
 * disconnect callback between these asynchronous steps.
 */
package vpn.fast.main

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.shadowsocks.Core
import com.github.shadowsocks.Tunnel

import free.fast.vpn.com.R
import vpn.fast.b.SevState
import vpn.fast.b.UserInfo
import vpn.fast.p.EndingPage

/**
 * getIdentifier yields 0 when no drawable has that name, so an unknown name falls back to
 * icon_free.
 */
fun getCityRseIDbyName(iconName: String): Int {
    val resourceId = Core.app.resources.getIdentifier(iconName, "drawable", Core.app.packageName)
    return if (0 == resourceId) {
        R.drawable.icon_free
    } else {
        resourceId
    }

}

/**
 * Connects, smart-connects and disconnects through the tunnel, and tells the screens the state.
 */
object MainManager {
    private val state = MutableLiveData(SevState())
    val vpnConnState: LiveData<SevState> = state

    // Kept, so that a smart connect skips its last pick.
    private val chooser = SmartConnChooser()
    private var isAutoSmart = false
    private var connStart = 0L
    private var connInfo: UserInfo? = null
    private var adSrc: ADSrcManager.Dispatcher? = null
    private var showEnd = false
    private var onDisconnDone: (() -> Unit)? = null

    fun isConnted() = state.value?.connState == SevState.CONNTED
    fun isConnting() = state.value?.connState == SevState.CONNING
    fun isDisconning() = state.value?.connState == SevState.DISCONNTING

    /**
     * Each call publishes a fresh SevState, so connInfo is dropped unless it is passed again.
     */
    private fun setState(connState: Int, info: UserInfo? = null) {
        state.value = SevState().also {
            it.connState = connState
            it.connInfo = info
        }
    }

    fun initServer(context: Context) {
        Tunnel.listener = { onTunnelState(it) }
    }

    fun clear() {
        Tunnel.listener = null
        adSrc?.finish()
        adSrc = null
    }

    fun startDerictConn(nId: String) {
        beginConn(false)
        MainRepository.postDecConn(nId, { connect(it) }, { setState(SevState.NO_CONN) })
    }

    fun postToSmartCONN() {
        beginConn(true)
        // An empty list ends in NO_CONN; otherwise chooser picks the server passed to connect.
        MainRepository.smartConn({ list ->
            if (list.isEmpty()) setState(SevState.NO_CONN) else chooser.chooseBatterConn(list) { connect(it) }
        }, { setState(SevState.NO_CONN) })
    }

    // The connection interstitial starts loading with the connect.
    private fun beginConn(smart: Boolean) {
        setState(SevState.CONNING)
        isAutoSmart = smart
        connStart = System.currentTimeMillis()
        // A dispatcher from an earlier attempt is finished first, so only one stays live.
        adSrc?.finish()
        adSrc = ADSrcManager.Dispatcher(1, onFinish = {}, cannotShow = {}, onADClose = { EndingPage.startPage(true) })
            .apply { start() }
    }

    private fun connect(info: UserInfo) {
        // Only the first account is used; with none, the state becomes NO_CONN and connInfo keeps
        // its old value.
        val acc = info.accNumbers.firstOrNull() ?: return setState(SevState.NO_CONN)
        connInfo = info
        Tunnel.start(Tunnel.Server(info.target, acc.nm, acc.passwd, acc.meth))
    }

    fun disconn(showEnd: Boolean, onDone: () -> Unit) {
        setState(SevState.DISCONNTING)
        this.showEnd = showEnd
        onDisconnDone = onDone
        Tunnel.stop()
    }

    private fun onTunnelState(tunnelState: Tunnel.State) {
        when (tunnelState) {
            Tunnel.State.Connected -> {
                val server = Tunnel.server ?: return
                setState(SevState.CONNTED, connInfo)
                // The reported duration is the time since beginConn, e.g. a start at 1000 ms and a
                // connect at 3500 ms gives 2500.
                SSEvent().postConnEvent(server.port, server.host, isAutoSmart, System.currentTimeMillis() - connStart)
                // If the interstitial is not shown, EndingPage opens at once; otherwise it opens
                // when the ad closes.
                if (adSrc?.show() != true) EndingPage.startPage(true)
            }
            Tunnel.State.Stopped -> {
                setState(SevState.NO_CONN)
                // The disconnect callback runs at most once, then is cleared.
                onDisconnDone?.invoke()
                onDisconnDone = null
                if (showEnd) EndingPage.startPage(false)
            }
            else -> {}
        }
    }
}
