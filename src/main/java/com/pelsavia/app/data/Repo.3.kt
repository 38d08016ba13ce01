/*
 * Repo gives callers one suspend method per ApiClient endpoint, passing arguments straight through
 * and running each call inside guarded, so all requests share that one wrapper.
 */
package com.pelsavia.app.data

// ---------------------------------------------------------------------------
// Repository
// ---------------------------------------------------------------------------
class Repo(private val api: ApiClient) {

    // ----- bio & suggestions
    suspend fun bioSuggestions(req: BioRequest) = guarded { api.bioSuggestions(req) }

    // ----- preferences
    suspend fun putPreferences(prefs: Preferences) = guarded { api.putPreferences(prefs) }

    // ----- discovery & swipes
    suspend fun discover(limit: Int = 20) = guarded { api.discover(limit) }
    /**
     * The action string is forwarded unchecked, so any value reaches the API.
     */
    suspend fun swipe(targetId: String, action: String) = guarded { api.swipe(targetId, action) }
    /**
     * Takes no target or action.
     */
    suspend fun swipeUndo() = guarded { api.swipeUndo() }
    suspend fun likes() = guarded { api.likes() }

}
