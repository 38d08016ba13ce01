/*
 * Serializable liked flag and like count, which default to false and zero when missing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostLikeResponse(
    val user_liked: Boolean = false,
    val likes_count: Int = 0
)
