/*
 * Serializable payload for creating a ticket; all four strings are required, with no defaults.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketCreateRequest(
    val subject: String,
    val category: String,
    val priority: String,
    val description: String
)
