/*
 * Immutable record of a connection target and its Conn credential entries.
 */
package vpn.fast.b

data class UserInfo(
    val target: String,
    val show: String,
    val ld: Float,
    val accNumbers: List<Conn>,
    val rtId: Long
) {
    data class Conn(val nm: Int, val passwd: String,val meth:String,val pattern:String="")
}
