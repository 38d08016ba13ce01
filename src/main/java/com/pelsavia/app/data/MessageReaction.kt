/*
 * Serializable emoji reaction whose fields all take defaults when absent from the decoded input.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    val emoji: String = "",
    val count: Int = 0,
    val mine: Boolean = false,
)
