/*
 * Decoded reaction result; any field missing from the JSON falls back to false or null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostReactionResponse(
    val active: Boolean = false,
    val emoji: String? = null,
    val reactions: Map<String, Int>? = null
)
