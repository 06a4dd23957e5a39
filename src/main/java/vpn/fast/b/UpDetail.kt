/*
 * Holds two texts, both empty until set: a version and its change log.
 */
package vpn.fast.b

/**
 * The "d" of a status-31004 answer: the new version and what it changes.
 */
class UpDetail {
    var version: String = ""
    var log: String = ""
}
