/*
 * Exposes account deletion, payment, feed and post operations as suspend functions, each
 * forwarding its arguments to the matching ApiClient call inside guarded, so callers get a Result
 * instead of the raw response.
 */
package com.pelsavia.app.data

class Repo(private val api: ApiClient, private val crypto: CryptoManager) {

    // Account deletion, confirmed with the password.
    suspend fun deleteAccount(password: String): Result<DeletedResponse> =
        guarded { api.deleteAccount(password) }

    // Payments: plans and boost.
    suspend fun plans(): Result<PlansResponse> = guarded { api.plans() }
    suspend fun boost(): Result<BoostResponse> = guarded { api.boost() }

    // Feed and posts.
    suspend fun feed(limit: Int = 30): Result<FeedResponse> = guarded { api.feed(limit) }
    /**
     * The image bytes and mime type go to api.createPost unchanged, alongside the post text.
     */
    suspend fun createPost(content: String, image: ByteArray, mime: String): Result<PostResponse> =
        guarded { api.createPost(content, image, mime) }
    suspend fun deletePost(postId: String): Result<Unit> = guarded { api.deletePost(postId) }

}
