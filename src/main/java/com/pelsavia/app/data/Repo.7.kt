/*
 * Thin pass-through layer in which every method hands its arguments unchanged to the matching
 * ApiClient call and keeps no state, so the calls can be made in any order.
 */
package com.pelsavia.app.data

// Post interaction calls (like, reaction, comments) and the verification call.
// Each one wraps its API request in guarded, which returns the outcome as a Result.
class Repo(
    private val api: ApiClient
) {

    /**
     * Only postId is sent, and nothing here tracks the like state.
     */
    suspend fun togglePostLike(postId: String): Result<PostLikeResponse> =
        guarded { api.togglePostLike(postId) }

    /**
     * The emoji is passed along exactly as given, with no checks.
     */
    suspend fun reactToPost(postId: String, emoji: String): Result<PostReactionResponse> =
        guarded { api.reactToPost(postId, emoji) }

    suspend fun postComments(postId: String): Result<PostCommentsResponse> =
        guarded { api.postComments(postId) }

    /**
     * The content is not trimmed or checked here before it is sent.
     */
    suspend fun addComment(postId: String, content: String): Result<CommentResponse> =
        guarded { api.addComment(postId, content) }

    suspend fun verification(): Result<VerificationResponse> =
        guarded { api.verification() }

}
