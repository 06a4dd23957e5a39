/*
 * Reads a ping process's output line by line on a new thread named after tag. Each line with a
 * reply time overwrites the one shared PingInfo's tms and passes it to the optional callback.
 * Reading stops at the end of the stream, and a read error is logged rather than thrown.
 */
package com.snail.utils

import java.io.InputStream
import kotlin.concurrent.thread
import vpn.fast.utils.L
import vpn.fast.utils.PingInfo

private val REPLY_TIME = Regex("time=([0-9.]+) ?ms")

/**
 * Reads one stream of a ping process on its own thread. For an echo reply ("... time=0.045 ms")
 * it sets pingInfo.tms to that time in whole milliseconds and hands the PingInfo to onPing.
 */
class StreamReader(private val stream: InputStream, private val tag: String, private val pingInfo: PingInfo) {

    fun start(onPing: ((PingInfo) -> Unit)? = null) {
        thread(name = tag) {
            try {
                stream.bufferedReader().forEachLine { line ->
                    val time = REPLY_TIME.find(line)?.groupValues?.get(1)
                    if (time != null) {
                        // toLong cuts off the fraction, so time=0.045 ms gives 0 and time=12.7 ms
                        // gives 12.
                        pingInfo.tms = time.toDouble().toLong()
                        onPing?.invoke(pingInfo)
                    }
                }
            } catch (e: Exception) {
                L.e("StreamReader", "$tag $e")
            }
        }
    }
}
