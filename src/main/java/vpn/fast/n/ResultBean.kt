/*
 * Holds a parsed response's status, info and d. Status 0 means success, and other codes map to
 * ErrorCode.
 */
package vpn.fast.n

class ResultBean<T> {
    var d: T? = null
    var status = -1
    var info = ""

    fun isRequestSuccess(): Boolean {
        return status == 0
    }


    /**
     * Any other status, including the default -1 when status is absent, gives UnKnown.
     */
    fun handleErrorResult(): ErrorCode {
        return when (status) {
            0 -> {
                ErrorCode.Success
            }
            31004 -> {
                ErrorCode.Update
            }
            31070 -> {
                ErrorCode.BAN
            }
            else -> {
                ErrorCode.UnKnown
            }

        }
    }
}
