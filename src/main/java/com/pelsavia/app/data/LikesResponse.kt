package com.pelsavia.app.data

import kotlinx.serialization.Serializable

// --- Likes ---
@Serializable
data class LikesResponse(
    val likes: List<Card>? = null,
    val likes_sent: List<Card>? = null,
    val counts: LikesCounts? = null
)
