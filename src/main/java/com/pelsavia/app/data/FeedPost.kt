package com.pelsavia.app.data

import kotlinx.serialization.Serializable

// Feed (community posts)

@Serializable
data class FeedPost(
    val id: String = "",
    val user_id: String = "",
    val author_name: String? = null,
    val author_avatar: String? = null,
    val author_verified: Boolean? = null,
    val author_tips: Boolean? = null,
    val content: String? = null,
    val feeling: String? = null,
    val check_in_location: String? = null,
    val is_live: Boolean? = null,
    val media: List<PostMedia>? = null,
    val reactions: Map<String, Int>? = null,
    val my_reactions: List<String>? = null,
    val likes_count: Int = 0,
    val comments_count: Int = 0,
    val user_liked: Boolean = false,
    val recent_comments: List<FeedComment>? = null,
    val created_at: String? = null
) {
    // Resolved paths of the post's public images.
    fun images(): List<String> = (media ?: emptyList())
        .filter { it.premium_locked != true }
        .mapNotNull { Media.resolve(it.url) }
}
