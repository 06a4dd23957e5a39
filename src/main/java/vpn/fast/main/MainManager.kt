package vpn.fast.main

import com.github.shadowsocks.Core

import free.fast.vpn.com.R

/**
 * getIdentifier returns 0 when no drawable has this name, so the lookup falls back to icon_free.
 */
fun getCityRseIDbyName(iconName: String): Int {
    val resourceId = Core.app.resources.getIdentifier(iconName, "drawable", Core.app.packageName)
    return if (0 == resourceId) {
        R.drawable.icon_free
    } else {
        resourceId
    }

}
