/*
 * Keeps the chat screen, the feed and one-off notices as flows, and updates them from coroutine
 * calls into Repo. openChat resets the chat state for a match, loads its messages and marks it
 * read. refreshChat, sendMessage and reactToMessage then act on whichever match the chat state
 * currently holds. Results are applied by replacing the whole state value with a copy, so
 * collectors always see a consistent snapshot. Safety actions report their outcome through the
 * events flow.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.Message
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repo = Repo()

    private val _chat = MutableStateFlow(ChatState())
    private val _feed = MutableStateFlow<Feed<FeedPost>>(Feed.Loading)
    /**
     * tryEmit never suspends; the extra buffer lets up to eight notices wait for a slow collector,
     * and any emit beyond that returns false and is dropped.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 8)
    /**
     * Apply [change] to the post with [postId] and republish, without touching
     * the loading/loaded/error state. No-op if the list isn't loaded.
     */
    private fun updatePost(postId: String, change: (FeedPost) -> FeedPost) {
        val current = _feed.value
        if (current is Feed.Loaded) {
            // Items are matched by id and the rest keep their order, e.g. ids a, b, c with postId
            // b give a, change(b), c.
            _feed.value = Feed.Loaded(current.items.map { if (it.id == postId) change(it) else it })
        }
    }

    // ---- Messaging ---------------------------------------------------------

    fun openChat(matchId: String, peerName: String) {
        // Replacing the state clears messages, error and sending left over from the previous chat
        // before loading starts.
        _chat.value = ChatState(matchId = matchId, peerName = peerName, loading = true)
        refreshChat()
        viewModelScope.launch { repo.markRead(matchId) }
    }

    fun refreshChat() {
        val matchId = _chat.value.matchId ?: return
        viewModelScope.launch {
            repo.messages(matchId)
                .onSuccess { res ->
                    if (_chat.value.matchId != matchId) return@onSuccess
                    // ascending by time
                    val msgs = (res.messages ?: emptyList()).sortedBy { it.createdAt ?: 0L }
                    _chat.value = _chat.value.copy(loading = false, error = null, messages = msgs)
                }
                .onFailure { e ->
                    if (_chat.value.matchId == matchId) {
                        _chat.value = _chat.value.copy(loading = false, error = e.friendlyMessage())
                    }
                }
        }
    }

    fun closeChat() {
        _chat.value = ChatState()
    }

    fun sendMessage(text: String) {
        val matchId = _chat.value.matchId ?: return
        val trimmed = text.trim()
        // The sending flag stops a double tap from posting the same text twice while a send is
        // still pending.
        if (trimmed.isEmpty() || _chat.value.sending) return
        _chat.value = _chat.value.copy(sending = true)
        viewModelScope.launch {
            repo.sendMessage(matchId, trimmed)
                .onSuccess { res ->
                    val m = res.message
                    val current = _chat.value
                    // append the sent message unless one with the same id is already shown
                    _chat.value = current.copy(
                        sending = false,
                        messages = if (m == null || current.messages.any { it.id == m.id }) current.messages
                        else current.messages + m
                    )
                    loadMatches(true)
                }
                .onFailure { e -> _chat.value = _chat.value.copy(sending = false, error = e.friendlyMessage()) }
        }
    }

    fun reactToMessage(message: Message, emoji: String) {
        val matchId = _chat.value.matchId ?: return
        // The update below matches by id, so a blank id would also change every other message with
        // a blank id.
        if (message.id.isBlank()) return
        viewModelScope.launch {
            repo.reactToMessage(matchId, message.id, emoji)
                .onSuccess { res ->
                    val updated = res.reactions ?: emptyList()
                    _chat.value = _chat.value.copy(
                        messages = _chat.value.messages.map {
                            if (it.id == message.id) it.copy(reactions = updated) else it
                        }
                    )
                }
                .onFailure { e -> _events.tryEmit(AppEvent.Notice(e.friendlyMessage())) }
        }
    }

    // ---- Safety actions ----------------------------------------------------

    fun report(userId: String) {
        viewModelScope.launch {
            repo.report(userId, "Reported from app")
                .onSuccess { _events.tryEmit(AppEvent.Notice("Thanks — our team will review that profile.")) }
                .onFailure { e -> _events.tryEmit(AppEvent.Notice(e.friendlyMessage())) }
        }
    }

    fun block(userId: String) {
        viewModelScope.launch {
            repo.block(userId)
                .onSuccess {
                    _events.tryEmit(AppEvent.Notice("User blocked."))
                    // After a successful block, the discover, likes and matches lists are reloaded
                    // with force.
                    loadDiscover(force = true)
                    loadLikes(force = true)
                    loadMatches(force = true)
                }
                .onFailure { e -> _events.tryEmit(AppEvent.Notice(e.friendlyMessage())) }
        }
    }
}
