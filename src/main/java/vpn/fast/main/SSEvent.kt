/*
 * Reports analytics events to a rotating list of HTTP endpoints: postConnEvent sends a connection
 * measurement built by buildEvent, and postLaunchEvent sends app and device details. Both POST a
 * one-element JSON array to the "/messure/" path of the host at hostIndex modulo the host count,
 * asynchronously through the shared OkHttp client. On a transport failure each method advances
 * hostIndex, which both share, and schedules itself again after ten seconds, so retries move
 * through the hosts with no cap on attempts. A new call to either method first disposes that
 * method's pending retry.
 */
package vpn.fast.main

import android.os.Build
import com.github.shadowsocks.Core
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import vpn.fast.n.OkHttpUtils
import vpn.fast.utils.DeviceUtils
import vpn.fast.utils.L

class SSEvent {
    private var disposable: Disposable? = null

    /**
     * Hosts come from the comma-separated system property fast.events when it is set, otherwise
     * from the two built-in defaults.
     */
    private var hosts = System.getProperty("fast.events")?.split(",")?.toTypedArray()
        ?: arrayOf("https://events-a.example", "https://events-b.example")
    /**
     * Only ever incremented; the modulo applied at each use keeps it in range, e.g. with two hosts
     * an index of 3 selects hosts[1].
     */
    private var hostIndex = 0

    private var launchDisposable: Disposable? = null

    //连接统计
    //fin 与 proxy代表服务器信息
    fun postConnEvent(fin: Int, proxy: String, isAutoSmart: Boolean, tmsConn: Long) {
        // Cancels a retry still waiting from an earlier failed post, so only the latest call's
        // retry can fire.
        disposable?.dispose()
        // Note the argument order: tmsConn becomes the level field and isAutoSmart the which
        // field.
        val array = buildEvent(fin, tmsConn, proxy, isAutoSmart)


        val request = Request.Builder()
            .url(
                "${hosts[hostIndex % hosts.size]}/messure/"
            )
            .post(RequestBody.create("application/json; charset=UTF-8".toMediaTypeOrNull(), array.toString()))
            .build()

        OkHttpUtils.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                L.e("LogEvent", "postCONNEvent Failed -> ${e.message}")

                // Moves the next attempt of either method to the following host.
                hostIndex += 1
                // Retries with the same arguments after 10 s on the main thread; the subscription
                // is kept so a later call can cancel it.
                disposable = Observable.just(1)
                    .delay(
                        10 * 1000,
                        TimeUnit.MILLISECONDS
                    ).subscribeOn(Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()
                    ).subscribe {
                        postConnEvent(fin, proxy, isAutoSmart, tmsConn)
                    }
            }

            override fun onResponse(call: Call, response: Response) {
                // Any HTTP status, including error codes, arrives here and is not retried; only
                // transport failures reach onFailure and trigger a retry.
                L.e(
                    "LogEvent",
                    "postCONNEvent Success -> ${"\n request:${call.request()} \nCode ${response.code} response->${response.body?.string() ?: "null"} ! value:\n$array"}"
                )
            }
        })
    }

    //打点数据
    fun postLaunchEvent() {
        launchDisposable?.dispose()
        val jEvent = JSONObject()
        jEvent.put("pkg", Core.app.packageName)
        jEvent.put("version", Core.packageInfo.versionName)
        jEvent.put("os", "android")
        jEvent.put("ov", Build.VERSION.RELEASE)
        jEvent.put("no", DeviceUtils.getUniqueIdentifier())
        jEvent.put("lat", 0)
        jEvent.put("model", Build.MODEL)
        jEvent.put("locale", Locale.getDefault().toString())
        jEvent.put("build", "Build/${Build.VERSION.RELEASE}")

        val pages = JSONArray()
        val p0 = JSONObject()
        p0.put("page", "p0")
        pages.put(p0)
        jEvent.put("pages", pages)
        // Epoch milliseconds taken when the event is built, so each retry, which rebuilds the
        // object, sends a fresh timestamp.
        jEvent.put("utcTs", System.currentTimeMillis())

        val request = Request.Builder()
            .url(
                "${hosts[hostIndex % hosts.size]}/messure/"
            )
            .post(RequestBody.create("application/json; charset=UTF-8".toMediaTypeOrNull(), JSONArray().put(jEvent).toString()))
            .build()

        OkHttpUtils.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                L.e("LogEvent", "postEvent Failed -> ${e.message} ")

                hostIndex += 1
                launchDisposable = Observable.just(1)
                    .delay(
                        10 * 1000,
                        TimeUnit.MILLISECONDS
                    ).subscribeOn(Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()
                    ).subscribe {
                        postLaunchEvent()
                    }
            }

            override fun onResponse(call: Call, response: Response) {
                L.e(
                    "LogEvent",
                    "postEvent Success -> ${"\n request:${call.request()} \nCode ${response.code} response->${response.body?.string() ?: "null"} ! value:\n$jEvent"}"
                )

            }
        })

    }

    /**
     * Nests the connection fields in a show object inside the app object tagged ct "perf" and
     * returns it as a one-element array; which becomes "smart" when true and "choice" otherwise.
     */
    private fun buildEvent(fin: Int, level: Long, proxy: String, which: Boolean): JSONArray {
        val arry = JSONArray()

        val app = JSONObject()
        app.put("pkg", Core.app.packageName)
        app.put("version", Core.packageInfo.versionName)
        app.put(
            "no", DeviceUtils.getUniqueIdentifier()
        )
        app.put("ct", "perf")

        val json = JSONObject()
        json.put("fin", fin)
        json.put("proxy", proxy)
        json.put("which", if (which) "smart" else "choice")
        json.put("level", level)
        app.put("show", json)

        arry.put(app)
        return arry
    }

}
