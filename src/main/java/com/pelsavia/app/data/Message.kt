/*
 * Serializable chat message model; every field has a default, so JSON missing any key still
 * decodes.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val id: String = "",
    val sender_id: String = "",
    val content: String = "",
    val image_url: String? = null,
    val created_at: String? = null,
    val read_at: String? = null,
    val reactions: List<MessageReaction>? = null,
)
