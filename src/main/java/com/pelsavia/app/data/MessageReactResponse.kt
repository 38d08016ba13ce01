/*
 * Decodes a reaction reply holding an action, message id and reactions, each with a default.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageReactResponse(
    val action: String = "",
    val message_id: String = "",
    val reactions: List<MessageReaction>? = null,
)
