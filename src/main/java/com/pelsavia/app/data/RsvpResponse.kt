/*
 * Serializable RSVP reply; defaults let decoding succeed when fields are missing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RsvpResponse(
    val going: Boolean = false,
    val count: Int = 0,
    val message: String? = null
)
