/*
 * Holds a serializable discover payload; every field defaults to null, so absent JSON keys still
 * decode.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverResponse(
    val profiles: List<Card>? = null,
    val remaining_likes: Int? = null,
    val filters: DiscoverFilters? = null,
    val build: String? = null
)
