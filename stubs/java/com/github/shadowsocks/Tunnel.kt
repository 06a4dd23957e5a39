// Stand-in for the VPN tunnel (a device and a native proxy): it opens no tunnel. It records the
// server it was given and reports connecting then connected, or stopping then stopped, on the
// main looper.
package com.github.shadowsocks

import android.os.Handler
import android.os.Looper

object Tunnel {
    enum class State { Connecting, Connected, Stopping, Stopped }

    data class Server(val host: String, val port: Int, val password: String, val method: String)

    var server: Server? = null
        private set
    var listener: ((State) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    fun start(server: Server) {
        this.server = server
        report(State.Connecting)
        report(State.Connected)
    }

    fun stop() {
        server = null
        report(State.Stopping)
        report(State.Stopped)
    }

    private fun report(state: State) {
        main.post { listener?.invoke(state) }
    }
}
