/*
 * Checks the pieces the screens rely on: the device id and its hidden file, ad loading and
 * caching, the database round trip, when the event bus delivers, pinging, the smart chooser and
 * the binder proxy. Most results arrive on other threads, so the tests wait for them with
 * waitUntil.
 */
package vpn.fast

import android.os.Binder
import android.os.Environment
import android.os.Parcel
import android.os.RemoteException
import androidx.lifecycle.Observer
import com.google.android.a.RemoteProxy
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import vpn.fast.b.LocationItem
import vpn.fast.b.LocationList
import vpn.fast.b.UserInfo
import vpn.fast.dao.FastDao
import vpn.fast.dao.ListConvert
import vpn.fast.main.ADSrcManager
import vpn.fast.main.SmartConnChooser
import vpn.fast.main.TestAty
import vpn.fast.p.r.LocListRepository
import vpn.fast.utils.DeviceUtils
import vpn.fast.utils.FileUtils
import vpn.fast.utils.LYSLiveData
import vpn.fast.utils.LiveDataEventBus
import vpn.fast.utils.PingInfo
import vpn.fast.utils.PingNetUtil

@RunWith(AppRunner::class)
class PartsTest {
    @Test
    fun deviceIdIsStableAndStoredInHiddenFile() {
        // The id file sits at the root of external storage, named with a leading dot.
        val file = File(Environment.getExternalStorageDirectory(), ".SN_UNIQUE")
        file.delete()
        // Clearing the cached id makes getUniqueIdentifier read the file or create a new id.
        DeviceUtils.uniqueIdentifier = null
        val id = DeviceUtils.getUniqueIdentifier()
        // A new id is 32 upper-case hex digits, and the same text is written to the file.
        assertTrue(id.matches(Regex("[0-9A-F]{32}")))
        assertEquals(id, file.readText())
        DeviceUtils.uniqueIdentifier = null
        // With the cache cleared again, the id is read back from the file, unchanged.
        assertEquals(id, DeviceUtils.getUniqueIdentifier())
        // An existing file wins over a new value, and is what the id is read from.
        FileUtils.createHideFile("SN_UNIQUE", "other")
        assertEquals(id, FileUtils.getUniequeIdentifierFromFile())
    }

    @Test
    fun interstitialDispatcherDeliversShowsAndCaches() {
        var delivered: Any? = null
        var closed = false
        // Type 1 is an interstitial. onFinish gets the loaded ad, and onADClose runs when the ad
        // is closed.
        val first = ADSrcManager.Dispatcher(1, onFinish = { delivered = it }, cannotShow = {}, onADClose = { closed = true })
        first.start()
        waitUntil { delivered != null }
        assertTrue(first.show())
        // The close callback has already run when show returns true here.
        assertTrue(closed)
        // A second dispatcher that starts while the first one's load is in flight takes that ad.
        var second: Any? = null
        // This dispatcher is started and left running, so its load is in flight when the next one
        // starts.
        ADSrcManager.Dispatcher(1, onFinish = {}, cannotShow = {}).start()
        val joined = ADSrcManager.Dispatcher(1, onFinish = { second = it }, cannotShow = {})
        joined.start()
        waitUntil { second != null }
        assertTrue(joined.show())

        // Timed out before the ad came: cannotShow once, and the late ad waits in the cache.
        var late = 0
        // A timeout of 1 runs out before the load finishes. onFinish adds 1 and cannotShow adds
        // 10, so the total tells which ran and how often.
        val slow = ADSrcManager.Dispatcher(1, timeout = 1, onFinish = { late++ }, cannotShow = { late += 10 })
        slow.start()
        Thread.sleep(50)
        // The sleep lets the timeout pass, and idle then runs the main-thread callbacks that are
        // due.
        shadowOf(Looper.getMainLooper()).idle()
        // 10 means cannotShow ran once and onFinish never ran; 11 would mean both had run.
        assertEquals(10, late)
        assertFalse(slow.show())
        // Waits until no load is in flight for that ad unit, checked through a new dispatcher.
        waitUntil { !ADSrcManager.Dispatcher(1, onFinish = {}, cannotShow = {}).checkADInLoad("ca-app-pub-0000000000000000/0000000000") }
        // Still 10, because the late ad was not handed to the timed-out dispatcher.
        assertEquals(10, late)
        var cached: Any? = null
        ADSrcManager.Dispatcher(1, onFinish = { cached = it }, cannotShow = {}).start()
        // The cached ad reaches onFinish before start returns, already loaded.
        assertTrue(cached is InterstitialAd && (cached as InterstitialAd).isLoaded)
    }

    @Test
    fun nativeDispatcherDeliversAndNeverShows() {
        var ad: Any? = null
        // Type 2 is a native ad: onFinish gets a UnifiedNativeAd.
        val dispatcher = ADSrcManager.Dispatcher(2, onFinish = { ad = it }, cannotShow = {})
        dispatcher.start()
        waitUntil { ad != null }
        assertTrue(ad is UnifiedNativeAd)
        // A native ad is not shown by the dispatcher, so show returns false.
        assertFalse(dispatcher.show())
    }

    @Test
    fun databaseRoundTripKeepsGroupsItemsAndAddresses() {
        FastDao.locListDao.deleteAll()
        // Both tables are emptied so that only the groups saved below are read back.
        FastDao.locListItemDao.deleteAll()
        val item = { id: Long, rank: Int, ips: List<String> -> LocationItem().apply { iId = id; gId = 3; iRank = rank; iName = "n$id"; ipList = ips } }
        LocListRepository.saveServerList(listOf(
            LocationList(4, 2, 1, "b", "Second"),
            LocationList(3, 1, 0, "a", "First").apply { itemList = listOf(item(301, 2, listOf("127.0.0.1", "127.0.0.5")), item(302, 1, emptyList())) }))
        val groups = LocListRepository.getLocListFromDao()!!
        // Groups come back sorted by their second argument, so First (1) comes before Second (2).
        assertEquals(listOf("First", "Second"), groups.map { it.groupName })
        // Items are sorted by iRank: 302 (rank 1) comes before 301 (rank 2).
        assertEquals(listOf(302L, 301L), groups[0].itemList!!.map { it.iId })
        assertEquals(listOf("127.0.0.1", "127.0.0.5"), groups[0].itemList!![1].ipList)
        // An empty address list is stored as "" and read back as null, matching the converter
        // checks below.
        assertNull(groups[0].itemList!![0].ipList)
        // A group saved without items reads back with an empty list, not null.
        assertTrue(groups[1].itemList!!.isEmpty())
        assertEquals(1, groups[1].isFree)

        val convert = ListConvert()
        assertEquals("", convert.converterDate(null))
        assertEquals("", convert.converterDate(mutableListOf()))
        // An empty string reverts to null, so a stored empty list and a null list both come back
        // as null.
        assertNull(convert.revertData(""))
    }

    @Test
    fun busSkipsValuesSetBeforeRegistrationUnlessAskedNotTo() {
        // Registered while the screen is created, as the main screen does in its onCreate.
        Robolectric.buildActivity(TestAty::class.java).create().use { screen ->
            val seen = mutableListOf<Any>()
            // Key 7 is none of the app's keys, so nothing else sends on it.
            LiveDataEventBus.setValue(7, "before")
            LiveDataEventBus.register(screen.get(), Observer<Any> { seen.add(it) }, 7)
            screen.start().resume()
            // "before" was held when the observer registered, so it is not delivered even once the
            // screen has resumed.
            assertTrue(seen.isEmpty())
            // Sent from another thread; it reaches the observer on the main thread when waitUntil
            // runs the looper.
            Thread { LiveDataEventBus.postValue(7, "after") }.apply { start(); join() }
            waitUntil { seen.isNotEmpty() }
            assertEquals(listOf<Any>("after"), seen)

            val data = LYSLiveData("kept")
            val synced = mutableListOf<String>()
            // With skipSync true, the held value is delivered during observe itself.
            data.observe(screen.get(), { synced.add(it) }, skipSync = true)
            assertEquals(listOf("kept"), synced)
            // Without skipSync the value held before registering is not delivered, even at once.
            data.observe(screen.get(), { synced.add("started $it") }, skipSync = false)
            data.observeForever({ synced.add("forever $it") }, skipSync = false)
            // Neither the second lifecycle observer nor the forever observer got "kept".
            assertEquals(listOf("kept"), synced)
        }
    }

    @Test
    fun pingOfLoopbackSetsATime() {
        val info = PingInfo("127.0.0.1", n_id = 1)
        var pinged: PingInfo? = null
        var finished: List<PingInfo>? = null
        val start = System.currentTimeMillis()
        var waited = 0L
        // phaseAction gets each PingInfo as its reply arrives; the trailing action gets the whole
        // list.
        PingNetUtil.startPing(listOf(info), phaseAction = { pinged = it }) {
            finished = it.filter(PingInfo::isFinish)
            waited = System.currentTimeMillis() - start
        }
        waitUntil { pinged != null && finished != null }
        assertSame(info, pinged)
        // The ping is given 500 ms before it is checked, and its result is in the list action gets.
        assertTrue(waited >= 500)
        assertEquals(listOf(info), finished)
        // The reply time for loopback is under 1000 ms; StreamReader truncates it to whole
        // milliseconds.
        assertTrue(info.tms < 1000)
        // A server with no address gets no result, and the run still calls back.
        var results: List<PingInfo>? = null
        LocListRepository.getLocListPin(listOf(LocationItem().apply { iId = 1; ipList = emptyList() })) { results = it }
        waitUntil { results != null }
        assertTrue(results!!.isEmpty())
    }

    @Test
    fun smartChooserSkipsLastPickUnlessNoneAnswers() {
        // The last argument is rtId, the id the chooser compares with lastConnNID.
        val conn = { id: Long, target: String -> UserInfo(target, "s$id", 0f, listOf(UserInfo.Conn(8388, "p", "m")), id) }
        val chooser = SmartConnChooser()
        // Server 1 counts as the previous pick.
        chooser.lastConnNID = 1
        var chosen: UserInfo? = null
        chooser.chooseBatterConn(listOf(conn(1, "127.0.0.1"), conn(2, "127.0.0.2"))) { chosen = it }
        waitUntil { chosen != null }
        // Both loopback addresses answer, so server 1 is skipped and server 2 is chosen.
        assertEquals(2L, chosen!!.rtId)
        // No server answers ("0" is never pinged): any of them, the last pick too.
        chosen = null
        chooser.chooseBatterConn(listOf(conn(2, "0"))) { chosen = it }
        waitUntil { chosen != null }
        // The only candidate is returned even though it answered nothing.
        assertEquals(2L, chosen!!.rtId)
    }

    @Test
    fun remoteProxySendsTransactionOneWithToken() {
        var code = 0
        val binder = object : Binder() {
            override fun onTransact(c: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                code = c
                // enforceInterface fails unless the data starts with the test.IRemote token, so
                // this checks that obtainData wrote it.
                data.enforceInterface("test.IRemote")
                val value = data.readInt()
                reply!!.writeNoException()
                // Writes back double the input: 21 in, 42 out.
                reply.writeInt(value * 2)
                return true
            }
        }
        val proxy = object : RemoteProxy(binder, "test.IRemote") {}
        assertSame(binder, proxy.asBinder())
        val data = proxy.obtainData().apply { writeInt(21) }
        val reply = proxy.transactAndRead(data)
        // The call used transaction code 1.
        assertEquals(1, code)
        // readInt gives 42 straight away, so transactAndRead has already read past the
        // no-exception header.
        assertEquals(42, reply.readInt())
    }
}
