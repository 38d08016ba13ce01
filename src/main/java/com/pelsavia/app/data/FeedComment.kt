/*
 * Holds one decoded feed comment; an absent id or content becomes an empty string, and other
 * absent fields become null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedComment(
    val id: String = "",
    val user_id: String? = null,
    val author_name: String? = null,
    val author_avatar: String? = null,
    val content: String = "",
    val created_at: String? = null
)
