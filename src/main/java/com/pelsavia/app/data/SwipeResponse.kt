/*
 * Swipe result payload; absent keys default to false or null when decoded.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SwipeResponse(
    val matched: Boolean = false,
    val match_id: String? = null,
    val remaining_likes: Int? = null,
    val remaining_super_likes: Int? = null
)
