/*
 * Holds the signed-in user's snapshot in a state flow and forwards profile, photo, bio, preference
 * and account calls to the repo. After a successful call it patches that snapshot with the
 * server's reply, falling back to the values it sent.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.ViewModel
import com.pelsavia.app.data.BioRequest
import com.pelsavia.app.data.BioSuggestion
import com.pelsavia.app.data.MeResponse
import com.pelsavia.app.data.PhotoOrderSuggestResponse
import com.pelsavia.app.data.Preferences
import com.pelsavia.app.data.Repo
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(val repo: Repo) : ViewModel() {
    private var discoverLoaded = false

    /**
     * Null until filled; every update copies the current value, so updates made while it is null
     * leave it null.
     */
    private val _me = MutableStateFlow<MeResponse?>(null)

    // Moves a photo one slot earlier or later and stores the order the server returns.
    suspend fun movePhoto(photoId: String, earlier: Boolean): Result<Unit> {
        // Sorting by sortOrder makes each index match the photo's displayed position.
        val photos = _me.value?.photos.orEmpty().sortedBy { it.sortOrder }
        val idx = photos.indexOfFirst { it.id == photoId }
        // An unknown id, or a move past either end, returns success without calling the server.
        if (idx < 0) return Result.success(Unit)
        val swapWith = if (earlier) idx - 1 else idx + 1
        if (swapWith < 0 || swapWith >= photos.size) return Result.success(Unit)
        // For [a,b,c] with c moved earlier, idx 2 gives swapWith 1, and the result is [a,c,b].
        val order = photos.map { it.id }.toMutableList().apply {
            val moved = removeAt(idx)
            add(swapWith, moved)
        }
        // Server photos and avatar replace local ones; when absent, the locally sorted list and
        // old avatar are kept.
        return repo.reorderPhotos(order).onSuccess { r ->
            _me.value = _me.value?.copy(
                photos = r.photos ?: photos,
                profile = _me.value?.profile?.copy(avatar_url = r.avatar_url ?: _me.value?.profile?.avatar_url),
            )
        }.map { }
    }

    suspend fun photoOrderTips(): Result<PhotoOrderSuggestResponse> = repo.photoOrderTips()

    suspend fun bioSuggestions(tone: String, interests: String, name: String?): Result<List<BioSuggestion>> =
        repo.bioSuggestions(
            BioRequest(
                name?.takeIf { it.isNotBlank() },
                interests.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                tone,
            ),
        ).map { it.bios.orEmpty() }

    suspend fun savePreferences(prefs: Preferences): Result<Unit> =
        repo.putPreferences(prefs).onSuccess { r ->
            _me.value = _me.value?.copy(preferences = r.preferences ?: prefs)
            // Cleared after every successful preferences save.
            discoverLoaded = false
        }.map { }

    suspend fun changePassword(current: String, newPassword: String): Result<Unit> =
        repo.changePassword(current, newPassword).map { }

    suspend fun changeEmail(email: String, password: String): Result<String> =
        repo.changeEmail(email, password).map { r ->
            val e = r.email ?: email
            _me.value = _me.value?.copy(user = _me.value?.user?.copy(email = e))
            e
        }

}
