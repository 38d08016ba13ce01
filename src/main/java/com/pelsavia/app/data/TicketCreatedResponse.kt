/*
 * Serializable holder for an id and message, both nullable and defaulting to null, so either may
 * be absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketCreatedResponse(
    val id: String? = null,
    val message: String? = null,
)
