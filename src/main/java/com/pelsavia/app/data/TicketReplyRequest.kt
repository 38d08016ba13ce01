/*
 * Serializable payload with one message, which is required and non-null, unlike the response
 * types.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketReplyRequest(
    val message: String,
)
