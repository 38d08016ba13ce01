/*
 * Auth calls return a Result instead of throwing, and their outcomes drive the session store:
 * login and register save the returned token, while logout and any 401 clear it.
 */
package com.pelsavia.app.data

import kotlinx.serialization.json.Json

// Repository over the API client. Failures from its calls go through a shared guard
// that clears the session on HTTP 401.
class Repo(private val api: ApiClient, private val session: SessionStore) {

    private val pretty = Json { prettyPrint = true; prettyPrintIndent = "  " }

    // --- helpers ---------------------------------------------------------

    private suspend fun <T> guarded(block: suspend () -> T): Result<T> =
        try { Result.success(block()) }
        catch (e: ApiException) { if (e.status == 401) session.clear(); Result.failure(e) }
        catch (e: Exception) { Result.failure(e) }

    // --- auth ------------------------------------------------------------

    suspend fun health() = guarded { api.health() }

    suspend fun login(email: String, password: String): Result<LoginResponse> = guarded {
        val resp = api.login(email.trim(), password)
        // A blank token becomes a failure before anything is saved. Its status is 500, not 401, so
        // the guard leaves any existing session in place.
        if (resp.token.isBlank()) throw ApiException(500, "bad_response", "The server sent an unexpected response.")
        session.save(resp.token)
        resp
    }

    suspend fun register(req: RegisterRequest): Result<LoginResponse> = guarded {
        // Only the email is trimmed; copy keeps every other field of req as given, including the
        // password.
        val resp = api.register(req.copy(email = req.email.trim()))
        if (resp.token.isBlank()) throw ApiException(500, "bad_response", "The server sent an unexpected response.")
        session.save(resp.token)
        resp
    }

    // A failed server-side logout is ignored; the local session is always cleared.
    suspend fun logout() { runCatching { api.logout() }; session.clear() }
    /**
     * If the stored token is rejected with a 401, the guard clears the session.
     */
    suspend fun me() = guarded { api.me() }

}
