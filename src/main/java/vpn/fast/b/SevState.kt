/*
 * Holds the connection phase, one of the four codes below, and its connection details.
 */
package vpn.fast.b

class SevState {
    var connState: Int = NO_CONN
    var connInfo: UserInfo? = null

    companion object {
        const val NO_CONN = 0
        const val CONNTED = 1
        const val CONNING = 2
        const val DISCONNTING = 3
    }
}
