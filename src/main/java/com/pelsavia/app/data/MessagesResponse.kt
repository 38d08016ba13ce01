/*
 * Serializable wrapper for a message list; a missing list gives null and has_more false.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val messages: List<Message>? = null,
    val has_more: Boolean = false,
)
