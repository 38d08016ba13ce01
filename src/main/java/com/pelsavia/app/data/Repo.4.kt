/*
 * Turns each API client call into a suspend function that returns a Result from guarded rather
 * than the raw response, and keeps no state besides the client.
 */
package com.pelsavia.app.data

// Wraps the API client's search, match, message, reaction and read calls,
// each run through the shared guarded helper.
class Repo(private val api: ApiClient) {

    suspend fun search(query: String): Result<SearchResponse> = guarded { api.search(query) }
    suspend fun matches(): Result<MatchesResponse> = guarded { api.matches() }
    /**
     * Omitting before sends null to api.messages, the same as passing null explicitly.
     */
    suspend fun messages(matchId: String, before: String? = null): Result<MessagesResponse> =
        guarded { api.messages(matchId, before) }
    suspend fun sendMessage(matchId: String, content: String): Result<MessageResponse> =
        guarded { api.sendMessage(matchId, content) }
    /**
     * The Result<Unit> carries no payload, so callers learn only whether the call succeeded.
     */
    suspend fun markRead(matchId: String): Result<Unit> = guarded { api.markRead(matchId) }
    suspend fun reactToMessage(matchId: String, messageId: String, emoji: String): Result<MessageReactResponse> =
        guarded { api.reactToMessage(matchId, messageId, emoji) }
}
