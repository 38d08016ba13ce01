/*
 * Exposes ApiClient's moderation and account calls as suspend functions, each a pass-through
 * adding nothing beyond guarded.
 */
package com.pelsavia.app.data

// Each operation runs its API call through guarded, which returns the outcome as a Result.
class Repo(private val api: ApiClient) {
    /**
     * details defaults to null, so a report can carry only a reason.
     */
    suspend fun report(userId: String, reason: String, details: String? = null): Result<Unit> =
        guarded { api.report(userId, reason, details) }
    suspend fun block(userId: String): Result<Unit> = guarded { api.block(userId) }
    suspend fun unmatch(matchId: String): Result<Unit> = guarded { api.unmatch(matchId) }
    suspend fun reportReasons(): Result<ReportReasonsResponse> = guarded { api.reportReasons() }

    /**
     * Arguments reach api.changePassword in the same order: current first, then new.
     */
    suspend fun changePassword(current: String, new: String): Result<OkResponse> =
        guarded { api.changePassword(current, new) }
    suspend fun changeEmail(email: String, password: String): Result<EmailChangeResponse> =
        guarded { api.changeEmail(email, password) }

}
