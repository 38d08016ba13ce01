/*
 * Decoded match entry; missing keys default to an empty id, null fields and zero unread count.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchSummary(
    val match_id: String = "",
    val created_at: String? = null,
    val profile: Card? = null,
    val last_message: Message? = null,
    val unread_count: Int = 0
)
