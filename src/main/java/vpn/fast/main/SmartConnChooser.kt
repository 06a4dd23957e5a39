/*
 * Picks a server for smart connect by pinging every candidate and choosing at random among the
 * fastest few. chooseBatterConn collects each ping result as it arrives and, once pinging
 * finishes, hands them to performChose on the main thread, no sooner than about three seconds
 * after pinging began. performChose avoids the server picked last time, tracked in lastConnNID,
 * and setting isInterrupt suppresses both the pinging and the final callback.
 */
package vpn.fast.main

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import vpn.fast.b.UserInfo
import vpn.fast.utils.L
import vpn.fast.utils.PingInfo
import vpn.fast.utils.PingNetUtil

class SmartConnChooser {

    var lastConnNID: Long = -1
    var isInterrupt = false

    fun chooseBatterConn(conns: List<UserInfo>, bestServer: (conn: UserInfo) -> Unit) {
        // An empty list returns at once and the callback is never invoked.
        if (conns.isEmpty()) {
            return
        }

        val pingInfos = ArrayList<PingInfo>(conns.size)
        conns.forEach {
            pingInfos.add(
                PingInfo(
                    it.target,
                    n_id = it.rtId
                )
            )
        }

        var hasAvailableData = false
        val pingResults: ArrayList<PingInfo> = arrayListOf<PingInfo>()
        if (!isInterrupt) {
            val start = System.currentTimeMillis()
            PingNetUtil.startPing(pingInfos, phaseAction = { new ->
                pingResults.add(new)
            }) { newList ->

                val cost = System.currentTimeMillis() - start
                // Pads the wait to 3000 ms in total: a ping round taking 1200 ms is followed by an
                // 1800 ms delay before choosing.
                if ((3000 - cost) > 0) {
                    Observable.just(1)
                        .delay((3000 - cost), TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io()).observeOn(
                            AndroidSchedulers.mainThread()
                        ).subscribe {
                            performChose(pingResults, hasAvailableData, conns, bestServer)
                        }
                } else {
                    L.e("Smart", "[smart] pin list -> $pingResults")
                    GlobalScope.launch(Dispatchers.Main) {
                        performChose(pingResults, hasAvailableData, conns, bestServer)
                    }
                }

            }
        }
    }


    private fun performChose(
        newList: ArrayList<PingInfo>,
        complete: Boolean,
        conns: List<UserInfo>,
        chose: (conn: UserInfo) -> Unit
    ) {
        L.e("Smart", "[smart] pin list -> $newList")
        // Orders by tms ascending, drops the previous pick, then keeps up to the three fastest;
        // e.g. tms 50, 80, 120 and 200 with the 80 one chosen last time leaves 50, 120 and 200.
        val filter = newList.sortedBy {
            it.tms
        }.filter {
            it.n_id != lastConnNID//不选用上一次选择的连接
        }.let {
            if (it.isNotEmpty())
                it.subList(0, Math.min(3, it.size))
            else
                it
        }

        val isOK = filter.isNotEmpty()

        L.e("Smart", "[smart] pin  chose list -> $filter")

        // With candidates, one is drawn at random from their matching conns; if no ping result
        // remains besides the last pick, any conn is drawn at random, possibly the previous one.
        val chosed =
            if (isOK) enableConns(filter, conns).let { it[(it.indices).random()] }
            else
                conns[(conns.indices).random()]

        // Recorded even when interrupted, so the next round still excludes it.
        lastConnNID = chosed!!.rtId
        if (!isInterrupt) {
            L.e("Smart", "[smart] pin final chose  -> $chosed")

            chose(chosed)
        }
    }




    private fun enableConns(newList: List<PingInfo>, conns: List<UserInfo>): List<UserInfo?> {
        // Matches each ping result's n_id against rtId, keeping the ping order; a result with no
        // matching conn maps to null.
        return newList.map {
            conns.find { conn ->
                it.n_id == conn.rtId
            }
        }
    }




}
