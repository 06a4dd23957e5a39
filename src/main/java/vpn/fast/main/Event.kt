/*
 * Contract for posting a named event, implemented by FirebaseEvent.
 */
package vpn.fast.main

interface Event {
    fun post(key: String)
}
