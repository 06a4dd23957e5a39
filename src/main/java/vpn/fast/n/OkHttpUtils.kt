/*
 * Sends GET requests to a backend whose address comes from the fast.backend system property,
 * tagging each with the package name, version name and a country code. init() must build the
 * shared client before normalGet runs. FastCallBack Base64-decodes each response, swaps byte
 * pairs, reads the "content" field and checks its status through ResultBean. Results reach the
 * caller on the main thread. The server's country code is kept for later requests.
 */
package vpn.fast.n

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import android.util.Base64
import org.json.JSONObject
import vpn.fast.b.UpDetail
import vpn.fast.utils.DeviceUtils
import vpn.fast.utils.L
import vpn.fast.utils.LiveDataEventBus

object OkHttpUtils {

    val BASE_URL get() = System.getProperty("fast.backend") ?: "https://backend.example"

    /**
     * Unset until init() runs, so calling normalGet earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: OkHttpClient
        private set
    /**
     * Bound to the main looper, so results from OkHttp's worker threads reach onSuccess and
     * onFailed on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    private var countID = 9999

    /**
     * 9999 marks "not yet received". Until a response sets it, every call draws a new number, so
     * the header and the query parameter of one request can differ.
     */
    fun getCountID(): Int {
        // 9999 means no country code has been received yet
        return if (countID == 9999) {
            (1000..9999).random() // Generate a random number between 1000 and 9999
        } else {
            countID
        }
    }

    fun setCountID(countID: Int) {
        this.countID = countID
    }

    // Function to initialize the client (OkHttpClient setup)
    fun init() {
        val builder = OkHttpClient.Builder()

        // callTimeout also caps the whole call, so connecting, writing and reading together stay
        // within 10 seconds.
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS)
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS)
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS)
        builder.callTimeout(10000L, TimeUnit.MILLISECONDS)
        builder.sslSocketFactory(HttpTrustUtils.createSSLSocketFactory(), HttpTrustUtils.PlatformTrustManager())
        builder.hostnameVerifier(HttpTrustUtils.PlatformHostnameVerifier())

        client = builder.build()
    }

    // Function to send GET request
    fun normalGet(path: String, callback: FastCallBack): Call {
        // Package, version and country also go into the query string via pkgUrl; only the device
        // identifier is header-only. The returned Call can be cancelled.
        val request = Request.Builder().apply {
            get()
            addHeader("pcom", Core.app.packageName)
            addHeader("ctrcode", getCountID().toString())
            addHeader("ver", Core.packageInfo.versionName)
            addHeader("dev", DeviceUtils.getUniqueIdentifier())
            url(pkgUrl(path))
        }.build()

        // Create a new call and enqueue it with the provided callback
        return client.newCall(request).apply { enqueue(callback) }
    }

    // Generate the full URL with query parameters
    fun pkgUrl(path: String): String {
        val stringBuilder = StringBuilder("$BASE_URL$path")
        // "/list" becomes BASE_URL/list?pcom=..., while "/list?p=2" becomes ...?p=2&pcom=....
        // Values are appended without URL encoding.
        if (path.contains("?")) {
            stringBuilder.append("&pcom=")
                .append(Core.app.packageName)
                .append("&ver=")
                .append(Core.packageInfo.versionName)
                .append("&ctrcode=")
                .append(getCountID())
        } else {
            stringBuilder.append("?pcom=")
                .append(Core.app.packageName)
                .append("&ver=")
                .append(Core.packageInfo.versionName)
                .append("&ctrcode=")
                .append(getCountID())
        }
        return stringBuilder.toString()
    }

    // Abstract class for handling responses
    abstract class FastCallBack : Callback {
        /**
         * Receives the raw content string, so each caller parses its own result type.
         */
        abstract fun onSuccess(json: String)
        abstract fun onFailed(code: ErrorCode)

        override fun onFailure(call: Call, e: java.io.IOException) {
            L.e(
                "NET",
                "Request Failed! url -> \n ${call.request().url} \n $e"
            )
            mHandler.post {
                onFailed(ErrorCode.NetworkError)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            L.e(
                "NET",
                "Request Success url -> \n ${call.request().url} \n head->${call.request().headers}"
            )
            try {
                // With no header, the default is getCountID(). While unset, this stores a random
                // value such as 4821, which is then kept. A non-numeric header makes toInt throw,
                // and the request ends as UnKnown.
                val ct=   response.header("ctrcode",getCountID().toString())
                setCountID(ct?.toInt() ?: getCountID())
                val content = response.body?.string()

                // Base64-decode, then swap each byte in 11..126 with its odd/even neighbour
                val decoded: String = String(Base64.decode(content, Base64.DEFAULT)
                    .map {
                        // Pairs 11 with 12 up to 125 with 126, so 65 becomes 66 and 66 becomes 65.
                        // Applying it twice restores the input. Bytes outside the range, including
                        // negative ones, pass unchanged.
                        if (it.toInt() in 11..126) {
                            if (it % 2 == 1) {
                                (it + 1).toByte()
                            } else {
                                (it - 1).toByte()
                            }
                        } else {
                            it
                        }
                    }.toByteArray())
                // The decoded text must be a JSON object with a string "content", or the catch
                // reports UnKnown.
                val envelope = JSONObject(decoded)
                val payload = envelope.getString("content")


                L.e("NET", "Request Success Data -> ${payload}")

                val gson = GsonBuilder().create()
                val result: ResultBean<*> = gson.fromJson(
                    payload,
                    ResultBean::class.java
                )
                if (result.isRequestSuccess()) {
                    mHandler.post {
                        onSuccess(payload)
                    }
                } else {
                    // Handle error result
                    val code = result.handleErrorResult()
                    // Update and ban events are posted from this OkHttp thread before onFailed is
                    // queued. The update detail is read from the payload's d field.
                    if (code == ErrorCode.Update) {
                        val jsonObj = JSONObject(payload)
                        val detail = Gson().fromJson(jsonObj.getString("d"), UpDetail::class.java)
                        // Handle update event
                        LiveDataEventBus.postValue(0, detail)
                    } else if (code == ErrorCode.BAN) {
                        LiveDataEventBus.postValue(1, Any())
                    }
                    mHandler.post {
                        onFailed(code)
                    }
                }
            } catch (e: Exception) {
                // Covers only parsing; exceptions thrown later inside onSuccess or onFailed on the
                // main thread are not caught here.
                L.e("NET", "Request failed Data -> ${e.message}")
                mHandler.post {
                    onFailed(ErrorCode.UnKnown)
                }
            }
        }
    }
}
