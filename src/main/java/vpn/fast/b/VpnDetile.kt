/*
 * Pairs the chosen LocationItem with a smart-route flag; both start unset.
 */
package vpn.fast.b

class VpnDetile {
    /**
     * 被选中
     */
    var connItem: LocationItem? = null

    /**
     * true，智能线路
     */
    var smartConn: Boolean = false
}
