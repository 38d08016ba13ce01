/*
 * Serializable wrapper for a SupportReply list; it defaults to null when absent, which is distinct
 * from an empty list.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketReplyResponse(
    val replies: List<SupportReply>? = null,
)
