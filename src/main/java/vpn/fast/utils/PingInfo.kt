/*
 * Holds one ping target, its node id and its measured time; tms keeps its default of 99999 until a
 * result is written.
 */
package vpn.fast.utils

class PingInfo(val address: String, var tms: Long = 99999, val n_id: Long) {

    fun setAccessible(flag: Boolean) {
    }

    /**
     * Reports whether a result has been written by comparing tms with that default.
     */
    fun isFinish(): Boolean {
        return tms != 99999L
    }

    /**
     * All three fields, including the mutable tms, feed both equality and hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else if (other is PingInfo) {
            address == other.address && tms == other.tms && n_id == other.n_id
        } else false
    }

    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + tms.hashCode()
        result = 31 * result + n_id.hashCode()
        return result
    }

    override fun toString(): String {
        return "PingInfo(address=$address, tms=$tms, n_id=$n_id)"
    }


}
