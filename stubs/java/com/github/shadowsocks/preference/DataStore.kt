// Stand-in for the VPN library's DataStore (not served): the last chosen server id, kept in the
// app's SharedPreferences (-1, smart connect, when nothing is stored), and the service mode kept
// there too ("vpn" when nothing is stored).
package com.github.shadowsocks.preference

import android.content.Context
import com.github.shadowsocks.Core

object DataStore {
    private val prefs get() = Core.app.getSharedPreferences("data_store", Context.MODE_PRIVATE)

    var lastConnId: Long
        get() = prefs.getLong("lastConnId", -1L)
        set(value) = prefs.edit().putLong("lastConnId", value).apply()

    val serviceMode: String get() = prefs.getString("serviceMode", null) ?: "vpn"
}
