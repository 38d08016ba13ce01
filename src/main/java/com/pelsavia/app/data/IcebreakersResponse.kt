/*
 * Serializable wrapper for an optional icebreaker list and its source, both nullable.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class IcebreakersResponse(
    val icebreakers: List<Icebreaker>? = null,
    val source: String? = null
)
