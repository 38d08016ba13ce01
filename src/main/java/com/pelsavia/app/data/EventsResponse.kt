/*
 * Holds decoded events; a missing events key leaves the list null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventsResponse(
    val events: List<EventItem>? = null
)
