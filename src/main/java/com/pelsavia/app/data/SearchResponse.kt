/*
 * Serializable search reply; missing fields take defaults, with users left null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val q: String = "",
    val users: List<Card>? = null,
    val min_length: Int = 2
)
