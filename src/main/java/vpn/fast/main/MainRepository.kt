/*
 * Fetches connection data by HTTP GET, either for a chosen node id or for smart connect. Both
 * requests read the string field d from the JSON reply and decode it with Gson into one UserInfo
 * or a list of them. A network failure, a parse error or any other exception ends in onfailed.
 */
package vpn.fast.main

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import vpn.fast.b.UserInfo
import vpn.fast.n.ErrorCode
import vpn.fast.n.OkHttpUtils
import vpn.fast.utils.L

object MainRepository {
    fun postDecConn(nId: String, onSuccess: (UserInfo) -> Unit, onfailed: () -> Unit) {
        OkHttpUtils.normalGet("/api/v1/fool/?nwId=" + nId, object : OkHttpUtils.FastCallBack() {
            override fun onSuccess(result: String) {
                // The try also covers the onSuccess call, so an exception thrown by the caller's
                // callback reaches onfailed after success was already delivered.
                try {
                    val result = JSONObject(result).getString("d")
                    val gson = Gson()
                    val type = object : TypeToken<UserInfo>() {}.type
                    var data = gson.fromJson<UserInfo>(result, type)
                    onSuccess(data)
                } catch (e: Exception) {
                    onfailed()
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                onfailed()
            }
        })
    }

    fun smartConn(onSuccess: (ArrayList<UserInfo>) -> Unit, onfailed: () -> Unit) {
        OkHttpUtils.normalGet("/api/v1/clever/", object : OkHttpUtils.FastCallBack() {
            override fun onSuccess(result: String) {
                try {
                    val result = JSONObject(result).getString("d")
                    val gson = Gson()
                    // The list type comes from a TypeToken subclass, so Gson keeps UserInfo as the
                    // element type rather than decoding generic maps.
                    val type = object : TypeToken<ArrayList<UserInfo?>?>() {}.type
                    var data = gson.fromJson<ArrayList<UserInfo>>(result, type)
                    onSuccess(data)
                } catch (e: Exception) {
                    L.e("TEMP", "list " + e)
                    onfailed()
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                onfailed()
            }
        })
    }

}
