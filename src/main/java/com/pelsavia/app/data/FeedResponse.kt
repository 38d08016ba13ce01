package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * Feed response.
 */
@Serializable
data class FeedResponse(
    val posts: List<FeedPost>? = null,
    val disabled: Boolean? = null,
)
