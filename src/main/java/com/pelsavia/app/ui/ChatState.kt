/*
 * Immutable chat state whose defaults mean no match, no messages, no error and nothing in
 * progress.
 */
package com.pelsavia.app.ui

import com.pelsavia.app.data.Message

data class ChatState(
    val matchId: String? = null,
    val peerName: String = "",
    val messages: List<Message> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val sending: Boolean = false
)
