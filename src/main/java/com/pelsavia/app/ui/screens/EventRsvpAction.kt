/*
 * Forwards the event's id and its current im_going value to the view model's rsvp call.
 */
package com.pelsavia.app.ui.screens

import com.pelsavia.app.data.EventItem
import com.pelsavia.app.ui.AppViewModel

internal class EventRsvpAction(
    private val vm: AppViewModel,
    private val event: EventItem
) {
    operator fun invoke() {
        vm.rsvp(event.id, event.im_going)
    }
}
