/*
 * Serializable payload with an optional FeedComment and count, each null when absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentResponse(
    val comment: FeedComment? = null,
    val comments_count: Int? = null
)
