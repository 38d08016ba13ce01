/*
 * Support payload of tickets, categories and priorities; each list is null when its field is
 * missing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketsResponse(
    val tickets: List<SupportTicket>? = null,
    val categories: List<String>? = null,
    val priorities: List<String>? = null,
)
