/*
 * Holds one event record decoded with kotlinx.serialization, where every field has a default, and
 * formats its start time for display.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventItem(
    val id: String = "",
    val title: String = "",
    val description: String? = null,
    val starts_at: String? = null,
    val ends_at: String? = null,
    val is_online: Boolean = false,
    val city: String? = null,
    val venue: String? = null,
    val external_url: String? = null,
    val image_url: String? = null,
    val going_count: Int = 0,
    val im_going: Boolean = false
) {
    // Turns an ISO timestamp into "date time" text cut to minutes.
    fun whenText(): String {
        // A missing start time shows placeholder text.
        val s = starts_at ?: return "Date to come"
        // For example, "yyyy-MM-ddTHH:mm:ssZ" becomes "yyyy-MM-dd HH:mm". Offsets other than
        // +00:00 are dropped only by the 16-character cut, and shorter strings are returned whole.
        return s.replace("T", " ").replace("Z", "").removeSuffix("+00:00").take(16)
    }
}
