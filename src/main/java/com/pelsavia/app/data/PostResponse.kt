/*
 * Decoded post payload; every field defaults to null when missing from the JSON.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostResponse(
    val post_id: String? = null,
    val attachments: Int? = null,
    val post: FeedPost? = null
)
