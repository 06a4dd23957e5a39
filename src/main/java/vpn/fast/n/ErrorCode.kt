/*
 * Outcomes passed to FastCallBack.onFailed; ResultBean maps server status values onto them.
 */
package vpn.fast.n

// = 31070  BAN
// = 31004  UPE
// = 0      SUC
enum class ErrorCode {
    Success,
    Update,
    NetworkError,
    TIMEOUT,
    UnKnown,
    BAN
}
