/*
 * Writes error messages to the Android log, unchanged, under the caller's tag.
 */
package vpn.fast.utils

import android.util.Log

object L {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
