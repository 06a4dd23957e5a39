/*
 * Fetches location groups from the server, stores them, and rebuilds them from storage, and it
 * also pings a list of servers. A successful fetch parses the JSON, copies each group's iGroup
 * into its items' gId and clears both stored tables. It then saves the new list and passes it to
 * the callback. getLocListFromDao rebuilds the same structure by reattaching each group's items
 * through that group id. getLocListPin collects per-server ping results and hands them to the
 * callback on the main thread, no sooner than 3 seconds after it started.
 */
package vpn.fast.p.r

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import vpn.fast.b.LocationItem
import vpn.fast.b.LocationList
import vpn.fast.dao.FastDao
import vpn.fast.n.ErrorCode
import vpn.fast.n.OkHttpUtils
import vpn.fast.utils.L
import vpn.fast.utils.PingInfo
import vpn.fast.utils.PingNetUtil

object LocListRepository{

    fun getLocListFromNet(locListCallBack: (Boolean, List<LocationList>?) -> Unit){
        OkHttpUtils.normalGet("/api/v1/see/", object : OkHttpUtils.FastCallBack() {
            override fun onSuccess(result: String) {
                val jsonObject = JSONObject(result)
                // The "d" field is read as a string and parsed a second time by Gson; getString
                // throws JSONException when the key is absent.
                val dataJson = jsonObject.getString("d")
                // The anonymous TypeToken keeps the generic element type at runtime, so Gson
                // builds LocationList objects rather than untyped maps.
                val list = Gson().fromJson<List<LocationList>>(dataJson,
                        object : TypeToken<List<LocationList>>() {}.type)

                // Items are stored in their own table, so each one needs its group id;
                // getLocListFromDao queries items back by this value.
                list.forEach { t ->
                    t.itemList?.forEach { it.gId = t.iGroup }
                }

                // Both tables are emptied before saving, so storage holds exactly the latest
                // response and items of groups that were dropped do not remain.
                FastDao.locListDao.deleteAll()
                FastDao.locListItemDao.deleteAll()

                saveServerList(list)
                // The callback gets the list parsed here, not a copy reread from storage.
                locListCallBack(true,list)
            }

            override fun onFailed(errorCode: ErrorCode) {
                // A failure leaves the stored groups and items unchanged.
                locListCallBack(false,null)
            }
        })
    }

    /**
     * Returns null when queryALL does; otherwise each group's itemList is replaced with the items
     * stored under its iGroup.
     */
    fun getLocListFromDao():List<LocationList>?{
        val list = FastDao.locListDao.queryALL()
        list?.forEach { t ->
            t.itemList = FastDao.locListItemDao.queryAll(t.iGroup)
        }

        return list
    }

    /**
     * Groups are saved first, then the items of each group whose itemList is non-null; gId is not
     * set here, so callers must set it beforehand.
     */
    fun saveServerList(list: List<LocationList>){

        FastDao.locListDao.saveAll(list)
        list.forEach {
            if(it.itemList != null){
                FastDao.locListItemDao.saveALL(it.itemList!!)
            }
        }
    }

    /**
     * Only the first address of each server is pinged. A null or empty ipList gives an empty
     * address.
     */
    fun getLocListPin(serverList: List<LocationItem>, callBack: (List<PingInfo>) -> Unit) {
        // Taken before the ping list is built, so the 3 second floor counts from the start of this
        // call.
        val startTime = System.currentTimeMillis()
        val pingList = ArrayList<PingInfo>(serverList.size)
        serverList.forEach { item ->
            pingList.add(PingInfo(
                    address = item.ipList?.firstOrNull() ?: "",
                    n_id = item.iId)
            )
        }

        // Results arrive in the order phaseAction reports them, which can differ from serverList
        // order.
        val pingResults = ArrayList<PingInfo>()
        PingNetUtil.startPing(pingList, phaseAction = {
            pingResults.add(it)
        }, action = {
            // results are delivered no sooner than 3 seconds after the ping started
            val remaining = (3000 - (System.currentTimeMillis() - startTime))

            if (remaining > 0) {
                // Example: if pinging ends 1200 ms after start, remaining is 1800 and the callback
                // runs on the main thread after an 1800 ms delay.
                Observable.just(1).delay(remaining, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    L.e("Test", "PING RST -> $pingResults")
                    callBack(pingResults)
                }
            } else {
                // Example: ending at 3500 ms gives remaining -500, so the callback is posted to
                // the main thread with no delay.
                GlobalScope.launch(Dispatchers.Main) {
                    L.e("Test", "PING RST -> $pingResults")
                    callBack(pingResults)
                }
            }

        })
    }
}
