/*
 * Builds screens and widgets and reads back what they show: the server list from the database and
 * then from the network, and the result page for both outcomes with its native ad. It also covers
 * the options menu and what its items start, the dialogs, a toast from a worker thread, and the
 * pixels of the progress ring. Host properties changed here are set back within the same test.
 */
package vpn.fast

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import free.fast.vpn.com.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import vpn.fast.b.LocationItem
import vpn.fast.b.LocationList
import vpn.fast.dao.FastDao
import vpn.fast.main.TestAty
import vpn.fast.p.ArticleAty
import vpn.fast.p.EndingPage
import vpn.fast.p.LocAty
import vpn.fast.p.OptionsAty
import vpn.fast.p.r.LocListRepository
import vpn.fast.u.BaseDialog
import vpn.fast.u.MenuItemView
import vpn.fast.u.ProgressView
import vpn.fast.u.UpdateDialog
import vpn.fast.utils.UIUtils

@RunWith(AppRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun serverListShowsStoredListWithPingsThenRefreshedOne() {
        FastDao.locListDao.deleteAll()
        // Both tables are emptied so that the stored list is only the group saved below.
        FastDao.locListItemDao.deleteAll()
        LocListRepository.saveServerList(listOf(LocationList(7, 1, 0, "xx", "Stored").apply {
            itemList = listOf(LocationItem().apply { iId = 701; gId = 7; iName = "Old"; ipList = listOf("127.0.0.1") })
        }))
        val backend = System.getProperty("fast.backend")
        // The backend is made unreachable while the list opens, so the screen shows the stored
        // list and its first refresh ends in failure.
        System.setProperty("fast.backend", "http://127.0.0.1:1")
        val screen = Robolectric.buildActivity(LocAty::class.java).setup().get()
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly)
        val list = screen.findViewById<ExpandableListView>(R.id.sev_content_view)
        val adapter = list.expandableListAdapter as LocAty.ConnServerAdapter
        // Refreshing stops once the failed request returns.
        waitUntil { !refresh.isRefreshing }
        // Restored before the refresh below, which must reach Backend.shared.
        System.setProperty("fast.backend", backend)
        assertEquals("Stored", adapter.getGroup(0).groupName)
        // Builds the child row the adapter would show and reads its ping text.
        val ping = { g: Int, c: Int -> adapter.getChildView(g, c, false, null, list).findViewById<TextView>(R.id.ping_tv).text.toString() }
        waitUntil { ping(0, 0) != "--" }
        assertTrue(ping(0, 0).matches(Regex("\\d+ ms")))

        screen.updateFromNetWork()
        // The refresh indicator is already on when updateFromNetWork returns; the answer arrives
        // later.
        assertTrue(refresh.isRefreshing)
        waitUntil { adapter.getGroup(0).groupName == "United States" }
        assertEquals("Germany", adapter.getGroupView(1, false, null, list).findViewById<TextView>(R.id.item_title).text)
        // The network list is also saved, in the same order as shown.
        assertEquals(listOf("United States", "Germany"), LocListRepository.getLocListFromDao()!!.map { it.groupName })
        // The items stored under 1 are 101 then 102.
        assertEquals(listOf(101L, 102L), FastDao.locListItemDao.queryAll(1).map { it.iId })
        // The stored item 701 is gone, because saving the new list replaced the old one rather
        // than merging with it.
        assertNull(FastDao.locListItemDao.queryById(701))
    }

    @Test
    fun resultPageConnectedAndDisconnectedWithNativeAd() {
        // One page per outcome, so each gets its own title, logo and ad.
        for (succeed in listOf(true, false)) {
            val page = Robolectric.buildActivity(EndingPage::class.java, Intent().putExtra("isSucc", succeed)).setup().get()
            assertEquals(if (succeed) "Connected" else "Disconnected", page.findViewById<TextView>(R.id.end_title).text)
            assertEquals(if (succeed) R.drawable.end_succeed else R.drawable.end_diss,
                shadowOf(page.findViewById<ImageView>(R.id.end_logo).drawable).createdFromResId)
            // The ad tag stays hidden until the native ad has loaded.
            assertEquals(View.GONE, page.findViewById<View>(R.id.ad_tag).visibility)
            waitUntil { page.findViewById<View>(R.id.ad_tag).visibility == View.VISIBLE }
            assertEquals("Ad", page.findViewById<TextView>(R.id.ad_title).text)
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ad_action).visibility)
        }
        // Each result page logs fs_result_show once: two pages give two events.
        assertEquals(2, ShadowLog.getLogsForTag("EVENT").count { it.msg == "fs_result_show" })
    }

    @Test
    fun optionsOpenArticlesShareAndStore() {
        val options = Robolectric.buildActivity(OptionsAty::class.java).setup().get()
        assertEquals("Version 1.0.0", options.findViewById<TextView>(R.id.menu_version).text)
        val rate = options.findViewById<MenuItemView>(R.id.menu_rate_us)
        assertEquals("Rate us", rate.findViewById<TextView>(R.id.item_title).text)

        options.findViewById<View>(R.id.menu_term).performClick()
        val term = shadowOf(app).nextStartedActivity
        assertEquals(ArticleAty::class.java.name, term.component?.className)
        // The article is built from the started intent, which carries its title.
        val article = Robolectric.buildActivity(ArticleAty::class.java, term).setup().get()
        assertEquals("Terms of Service", article.findViewById<TextView>(R.id.terms_title_tv).text)
        assertEquals("Terms of Service", article.findViewById<TextView>(R.id.terms_subtitle).text)
        assertEquals(app.getString(R.string.term_content), article.findViewById<TextView>(R.id.terms_content).text)
        options.findViewById<View>(R.id.menu_privacy).performClick()
        // Privacy opens the same article screen with a different title extra.
        assertEquals("Privacy Policy", shadowOf(app).nextStartedActivity.getStringExtra("title"))

        options.findViewById<View>(R.id.menu_share).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share goes through a chooser; the text is in the intent wrapped inside it.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT))

        rate.performClick()
        // The first attempt targets the store app's package.
        assertEquals("com.android.vending", shadowOf(app).nextStartedActivity.`package`)
        // Without the store app the same page opens in any other handler.
        val page = Uri.parse("https://play.google.com/store/apps/details?id=free.fast.vpn.com")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, page), ResolveInfo())
        // Once a handler is registered and checkActivities(true) is on, starting an intent that
        // nothing resolves throws. The store-targeted attempt fails, and the page opens with no
        // package set.
        shadowOf(app).checkActivities(true)
        rate.performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(page, browser.data)
        assertNull(browser.`package`)
    }

    @Test
    fun dialogsActOnTheirButtons() {
        val screen = Robolectric.buildActivity(TestAty::class.java).setup().get()
        var clicked: BaseDialog? = null
        // settleContent takes the title, body, action label and a callback that receives the
        // dialog.
        val dialog = BaseDialog(screen).apply { settleContent("Title", "Body", "Go") { clicked = it }; show() }
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_title).visibility)
        assertEquals("Title", dialog.findViewById<TextView>(R.id.dialog_title).text)
        assertEquals("Body", dialog.findViewById<TextView>(R.id.dialog_subtitle).text)
        dialog.findViewById<View>(R.id.dialog_action).performClick()
        assertEquals(dialog, clicked)
        // The action button hands the dialog to the callback and leaves it open; only close
        // dismisses it.
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.close).performClick()
        assertFalse(dialog.isShowing)

        val update = UpdateDialog(screen).apply { setUpContent("2.0", "New servers"); show() }
        assertEquals("New servers", update.findViewById<TextView>(R.id.update_log).text)
        update.findViewById<View>(R.id.update_action).performClick()
        assertEquals("com.android.vending", shadowOf(screen).nextStartedActivity.`package`)
        update.findViewById<View>(R.id.close).performClick()
        // Closing the update dialog dismisses it, and it is the most recent dialog shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // showToast is called from a thread without a looper; the toast appears once the main
        // looper runs.
        Thread { UIUtils.showToast("from a worker") }.apply { start(); join() }
        waitUntil { ShadowToast.getTextOfLatestToast() == "from a worker" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun progressViewColoursItsShareOfLines() {
        val screen = Robolectric.buildActivity(TestAty::class.java).setup().get()
        // Inflated from the main layout so that the ring keeps the attributes it has there.
        val view = LayoutInflater.from(screen).inflate(R.layout.activity_main, null).findViewById<ProgressView>(R.id.main_progress)
        val exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        view.layout(0, 0, 400, 400)
        // 25 means a quarter of the lines take the theme colour.
        view.progress = 25
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // 40 lines from radius 80 to 96 (mdpi): the top one is in the first quarter, the bottom one is not.
        assertEquals(app.getColor(R.color.theme_color), bitmap.getPixel(200, 112))
        // (200, 288) is 88 px below the centre, on the bottom line, which lies halfway round and
        // outside the first quarter.
        assertEquals(app.getColor(R.color.line_bg_color), bitmap.getPixel(200, 288))
        // The centre lies inside radius 80, where nothing is drawn.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(200, 200))
    }
}
