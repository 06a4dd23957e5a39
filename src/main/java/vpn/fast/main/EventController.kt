/*
 * Holds the shared Event; newEvent returns that instance, which init replaces.
 */
package vpn.fast.main

object EventController {
    private var currentEvent: Event = FirebaseEvent()
    fun init() {
        currentEvent = FirebaseEvent()
    }

    fun newEvent(): Event {
        return currentEvent
    }
}
