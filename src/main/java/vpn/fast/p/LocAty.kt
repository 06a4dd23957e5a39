/*
 * Shows server locations as groups with child rows, filled first from a locally stored list and
 * then from a network request that pull-to-refresh also starts. The first non-empty list has all
 * of its location items pinged, at most once per activity instance, and the returned latency texts
 * go into the adapter's cache, which the rows read when drawn. Tapping a row or the smart-connect
 * action builds a VpnDetile, posts it on LiveDataEventBus under key 2 and finishes the activity.
 * While MainManager reports a connection, a confirmation dialog must be accepted first.
 * ConnServerAdapter replaces its list and its latency map whole and redraws after each.
 */
package vpn.fast.p

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import free.fast.vpn.com.R
import kotlinx.android.synthetic.main.loc_group_item.view.*
import kotlinx.android.synthetic.main.loc_group_item_item.view.*
import kotlinx.android.synthetic.main.location_aty.*
import vpn.fast.b.LocationItem
import vpn.fast.b.LocationList
import vpn.fast.b.VpnDetile
import vpn.fast.main.BaseActivity
import vpn.fast.main.EventController
import vpn.fast.main.MainManager
import vpn.fast.main.getCityRseIDbyName
import vpn.fast.p.r.LocListRepository
import vpn.fast.u.BaseDialog
import vpn.fast.utils.L
import vpn.fast.utils.LiveDataEventBus

/**
 * 位置信息选择
 */
class LocAty : BaseActivity() {
    override fun loadUI(savedInstanceState: Bundle?) {
        initView()
    }

    private lateinit var connServerAdapter: ConnServerAdapter
    fun initView() {
        EventController.newEvent().post("fs_open_servers_page")
        sev_refresh_ly.setColorSchemeColors(resources.getColor(R.color.theme_color))
        // The default expand indicator is removed because getGroupView draws its own right or down
        // arrow in the row.
        sev_content_view.setGroupIndicator(null)
        // The adapter starts with an empty list so the list view has an adapter right away;
        // updateData later swaps in real groups.
        connServerAdapter = ConnServerAdapter(emptyList())
        sev_content_view.setAdapter(connServerAdapter)

        sev_refresh_ly.setOnRefreshListener {
            updateFromNetWork()
        }
        // Returning true marks the click as handled. When connected, performConn runs only from
        // the dialog's confirm button, so cancelling leaves the screen open and the connection
        // unchanged.
        sev_content_view.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            if (MainManager.isConnted()) {
                val baseDialog = BaseDialog(this@LocAty)
                baseDialog.settleContent(
                    null,
                    getString(R.string.close_sev_tips),
                    getString(R.string.disconnect),
                ) { view ->
                    performConn(groupPosition, childPosition)
                    baseDialog.dismiss()
                }
                baseDialog.show()
            } else {
                performConn(groupPosition, childPosition)
            }
            true
        }
        // The stored list is shown and pinged at once; the network refresh below still runs, and
        // if it returns rows they replace these.
        val list = LocListRepository.getLocListFromDao()
        if (list != null) {
            connServerAdapter.updateData(list)
            startPin(list)
        }
        updateFromNetWork()
    }

    /**
     * Becomes true only when startPin found at least one item, which stops updateFromNetWork from
     * pinging a second time.
     */
    private var hasPin = false
    /**
     * Flattens every group's items into one list. A group whose itemList is null adds nothing, and
     * if no items remain, hasPin stays false so a later network result can still start the ping.
     */
    fun startPin(list: List<LocationList>) {
        val locItemList = mutableListOf<LocationItem>()
        list.forEach {
            it.itemList?.forEach {
                locItemList.add(it)
            }
        }
        L.e("Test", "PING  DATA ${locItemList}")

        if (locItemList.isEmpty()) {
            return
        }
        hasPin = true
        // ping 延迟结果
        LocListRepository.getLocListPin(locItemList) {
            // The map is keyed by n_id. A finished result with tms 42 becomes "42 ms", and an
            // unfinished one becomes "--". Each callback replaces the adapter's whole cache.
            val map = hashMapOf<Long, String>()
            it.forEach {
                map[it.n_id] = if (it.isFinish()) "${it.tms} ms" else "--"
            }
            connServerAdapter.setPinCache(map)
        }
    }

    /**
     * The positions are the ones passed to the child click listener, resolved to the tapped
     * LocationItem through the adapter. smartConn is false because a specific location was chosen.
     */
    fun performConn(groupPosition: Int, childPosition: Int) {
        LiveDataEventBus.setValue(
            2,
            VpnDetile().apply {
                smartConn = false
                connItem = connServerAdapter.getChild(groupPosition, childPosition)
            },
        )
        finish()
    }

    // 从网络更新本地列表
    fun updateFromNetWork() {
        // The refresh spinner is shown until the callback runs, for both a manual pull and the
        // call from initView.
        sev_refresh_ly.isRefreshing = true
        LocListRepository.getLocListFromNet { success, locationList ->
            sev_refresh_ly.isRefreshing = false
            // A failure, a null list or an empty list keeps the rows already shown instead of
            // clearing them.
            if (success && locationList != null && locationList.isNotEmpty()) {
                connServerAdapter.updateData(locationList)
                if (!hasPin) {
                    startPin(locationList)
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun setView(savedInstanceState: Bundle?): Int = R.layout.location_aty

    /**
     * Unlike performConn, no connItem is set and smartConn is true. Here finish is called before
     * the event is posted, in both branches.
     */
    fun performSmartConn(view: View) {
        if (MainManager.isConnted()) {
            val baseDialog = BaseDialog(this@LocAty)
            baseDialog.settleContent(
                null,
                getString(R.string.close_sev_tips),
                getString(R.string.disconnect),
            ) { view ->
                val detile = VpnDetile().apply {
                    smartConn = true
                }
                finish()
                LiveDataEventBus.setValue(2, detile)
                baseDialog.dismiss()
            }
            baseDialog.show()
        } else {
            val detile = VpnDetile().apply {
                smartConn = true
            }
            finish()
            LiveDataEventBus.setValue(2, detile)
        }
    }

    fun back(view: View) {
        finish()
    }

    data class GroupHolder(
        var iconView: ImageView,
        var titleView: TextView,
        var rightIconView: ImageView,
    )

    data class ItemHolder(
        var iconView: ImageView,
        var titleView: TextView,
        var pinTv: TextView,
    )

    /**
     * Holds the groups in data and the latency texts in pinCache. Both are replaced by reference
     * and followed by notifyDataSetChanged so visible rows redraw.
     */
    class ConnServerAdapter(private var data: List<LocationList>) : BaseExpandableListAdapter() {
        private var pinCache: Map<Long, String> = hashMapOf()
        fun updateData(data: List<LocationList>) {
            this.data = data
            notifyDataSetChanged()
        }

        fun setPinCache(pinCache: Map<Long, String>) {
            this.pinCache = pinCache
            notifyDataSetChanged()
        }

        override fun getGroupCount(): Int = data.size

        /**
         * A group whose itemList is null reports zero children, so the list view never asks
         * getChild for that group, where the non-null assertion would throw.
         */
        override fun getChildrenCount(groupPosition: Int): Int = getGroup(groupPosition).itemList?.size ?: 0

        override fun getGroup(groupPosition: Int): LocationList {
            return data[groupPosition]
        }

        override fun getChild(groupPosition: Int, childPosition: Int): LocationItem {
            return getGroup(groupPosition).itemList!![childPosition]
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // The id is the product of the two positions: group 2, child 3 gives 6, the same as
            // group 3, child 2, and every child in group 0 gets 0. hasStableIds returns false, so
            // the list view does not treat these ids as lasting.
            return (groupPosition * childPosition).toLong()
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.context).inflate(R.layout.loc_group_item, parent, false)
            }
            // reuse the holder only when the recycled view carries one
            var holder = convertView!!.tag as? GroupHolder
            if (holder == null) {
                val iconView = convertView.item_icon
                val titleView = convertView.item_title
                val rightIconView = convertView.item_right
                holder = GroupHolder(
                    iconView,
                    titleView,
                    rightIconView,
                )
                convertView.tag = holder
            }
            // Each bind sets the icon, title and arrow, so a recycled view never keeps another
            // group's content; a collapsed group shows arrow_right, an expanded one shows
            // arrow_down.
            holder.iconView.setImageResource(getCityRseIDbyName(getGroup(groupPosition).iconName))
            holder.titleView.text = getGroup(groupPosition).groupName
            holder.rightIconView.setImageResource(if (!isExpanded) R.drawable.arrow_right else R.drawable.arrow_down)
            return convertView
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.context).inflate(R.layout.loc_group_item_item, parent, false)
            }
            // reuse the holder only when the recycled view carries one
            var holder = convertView!!.tag as? ItemHolder
            if (holder == null) {
                val iconView = convertView.g_item_iv
                val titleView = convertView.g_item_tv
                val pinTv = convertView.ping_tv
                holder = ItemHolder(
                    iconView,
                    titleView,
                    pinTv,
                )
                convertView.tag = holder
            }
            val item = getChild(groupPosition, childPosition)
            // The icon resource is looked up from the item's iconName, and the latency is looked
            // up in pinCache by iId.
            holder.iconView.setImageResource(getCityRseIDbyName(item.iconName))
            holder.titleView.text = item.iName
            // Rows without a cached latency show "--", as a new row does.
            val pinValue = pinCache[item.iId]
            if (pinValue != null) {
                holder.pinTv.text = pinValue
            } else {
                holder.pinTv.text = "--"
            }
            return convertView
        }

        /**
         * Every child is selectable, which lets the child click listener set in initView receive
         * taps.
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }
}
