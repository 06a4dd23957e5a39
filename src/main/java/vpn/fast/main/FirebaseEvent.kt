/*
 * Sends each posted key to Firebase Analytics with no parameters, using an instance taken from
 * Core.app at construction.
 */
package vpn.fast.main

import com.github.shadowsocks.Core
import com.google.firebase.analytics.FirebaseAnalytics

import vpn.fast.utils.L

class FirebaseEvent : Event {
    var eUploader: FirebaseAnalytics = FirebaseAnalytics.getInstance(Core.app)
    override fun post(key: String) {
        L.e("EVENT", key)
        eUploader.logEvent(key, null)
    }
}
