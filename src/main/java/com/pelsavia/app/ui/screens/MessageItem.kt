/*
 * Renders the message at one index of a lazy list as a bubble that marks the message as the user's
 * own when it was sent by myId, and that stores it as the reaction target when tapped.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelsavia.app.data.Message

@Composable
internal fun LazyItemScope.MessageItem(
    index: Int,
    items: List<Message>,
    myId: String,
    reactingTo: MutableState<Message?>
) {
    val message = items[index]
    val isMine = message.sender_id == myId
    // Keyed on message, so the same callback is reused across recompositions until this slot holds
    // a different message.
    val onReact = remember(message) { { reactingTo.value = message } }
    MessageBubble(message, isMine, onReact)
}
