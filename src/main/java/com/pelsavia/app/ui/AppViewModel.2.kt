/*
 * Holds the whole app's UI state as StateFlows that screens observe, and changes it through the
 * repository. At startup the stored session cookie decides whether auth becomes signed in or
 * signed out. Registration checks its input locally before calling the server, and on success
 * afterSignIn loads the profile and resets every list to Loading so the new account's data is
 * fetched again. Sign-out clears the same state. Profile and photo changes end by starting
 * refreshMe, so me is reloaded in the background after the call returns.
 */
package com.pelsavia.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.ApiException
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.LikesCounts
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.data.MeResponse
import com.pelsavia.app.data.ProfilePatch
import com.pelsavia.app.data.RegisterRequest
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// ── UI state models ─────────────────────────────────────────────────

sealed interface Feed<out T> {
    /**
     * Loading is the state a list starts in and is reset to whenever the account changes.
     */
    data object Loading : Feed<Nothing>
    /**
     * Ok may hold an empty list, which is different from Loading.
     */
    data class Ok<T>(val items: List<T>) : Feed<T>
    data class Err(val message: String) : Feed<Nothing>
}

/**
 * A null matchId means no chat is open, and the default value is what signOut restores.
 */
data class ChatState(
    val matchId: String? = null,
    val title: String = "",
    val messages: List<Message> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)

data class MatchFlash(val matchId: String, val title: String, val uid: String)

/**
 * Single ViewModel owning the whole app state.
 */
class AppViewModel(app: Application) : ViewModel() {
    private val session = SessionStore(app)
    private val repo = Repo(session)

    /**
     * Stays Checking until the init coroutine has read the session cookie.
     */
    private val _auth = MutableStateFlow<AuthState>(AuthState.Checking)
    val auth: StateFlow<AuthState> = _auth

    private val _me = MutableStateFlow<MeResponse?>(null)
    val me: StateFlow<MeResponse?> = _me
    private val _discover = MutableStateFlow<Feed<Card>>(Feed.Loading)
    val discover: StateFlow<Feed<Card>> = _discover
    private val _likes = MutableStateFlow<Feed<Card>>(Feed.Loading)
    val likes: StateFlow<Feed<Card>> = _likes
    private val _likesSent = MutableStateFlow<List<Card>>(emptyList())
    val likesSent: StateFlow<List<Card>> = _likesSent
    private val _likesCounts = MutableStateFlow<LikesCounts?>(null)
    val likesCounts: StateFlow<LikesCounts?> = _likesCounts
    private val _matches = MutableStateFlow<Feed<MatchSummary>>(Feed.Loading)
    val matches: StateFlow<Feed<MatchSummary>> = _matches
    private val _chat = MutableStateFlow(ChatState())
    val chat: StateFlow<ChatState> = _chat
    private val _remainingLikes = MutableStateFlow<Int?>(null)
    val remainingLikes: StateFlow<Int?> = _remainingLikes
    private val _feed = MutableStateFlow<Feed<FeedPost>>(Feed.Loading)
    val feed: StateFlow<Feed<FeedPost>> = _feed
    /**
     * This is Compose state rather than a flow, so it is read and written directly and not
     * collected.
     */
    var matchFlash = mutableStateOf<MatchFlash?>(null)

    /**
     * Set back to false by afterSignIn whenever discover or feed is reset to Loading.
     */
    private var discoverLoaded = false
    private var feedLoaded = false

    init {
        viewModelScope.launch {
            // first() takes only the current cookie flag, so this check runs once and does not
            // track later changes.
            _auth.value = if (session.hasCookie.first()) AuthState.SignedIn else AuthState.SignedOut
        }
    }

    // ── Auth ────────────────────────────────────────────────────────

    suspend fun register(
        email: String, password: String, displayName: String, age: Int, gender: String
    ): Result<Unit> {
        // The checks run in order and the first one that fails decides the message. For example, a
        // password of 6 characters gives the email and password message even when age is 17. Only
        // the display name is trimmed before it is sent.
        return when {
            email.isBlank() || password.length < 8 ->
                Result.failure(IllegalArgumentException("Use a valid email and a password of at least 8 characters."))
            displayName.isBlank() ->
                Result.failure(IllegalArgumentException("Pick a display name."))
            age < 18 ->
                Result.failure(IllegalArgumentException("PelsaVia is 18+."))
            else -> repo.register(RegisterRequest(email, password, displayName.trim(), age, gender))
                .map { afterSignIn() }
        }
    }

    private suspend fun afterSignIn() {
        // If loading me fails, the failure is ignored, and remaining likes is null when the
        // response has no daily data.
        repo.me().onSuccess {
            _me.value = it
            _remainingLikes.value = it.daily?.likesRemaining
        }
        // Lists are reset so the next screen loads data for the newly signed-in account, not the
        // old one.
        _discover.value = Feed.Loading; discoverLoaded = false
        _likes.value = Feed.Loading
        _likesSent.value = emptyList()
        _likesCounts.value = null
        _matches.value = Feed.Loading
        _feed.value = Feed.Loading; feedLoaded = false
        // SignedIn is set last, after me has been requested.
        _auth.value = AuthState.SignedIn
    }

    fun signOut() {
        viewModelScope.launch {
            // Local state is cleared only after logout returns, because everything after it runs
            // in sequence in this coroutine.
            repo.logout()
            _me.value = null
            _discover.value = Feed.Loading
            _likes.value = Feed.Loading
            _likesSent.value = emptyList()
            _likesCounts.value = null
            _matches.value = Feed.Loading
            _chat.value = ChatState()
            _feed.value = Feed.Loading; feedLoaded = false
            _auth.value = AuthState.SignedOut
        }
    }

    // ── Me / profile / photos ───────────────────────────────────────

    fun refreshMe() {
        viewModelScope.launch {
            // Only a 401 clears the session. Other failures leave the current me unchanged.
            repo.me().onSuccess { _me.value = it }
                .onFailure { if ((it as? ApiException)?.status == 401) session.clear() }
        }
    }

    suspend fun saveProfile(patch: ProfilePatch): Result<Unit> {
        val r = repo.patchMe(patch)
        return if (r.isSuccess) {
            // The returned profile is merged into the cached me at once, if both exist, and then
            // refreshMe reloads everything without waiting.
            r.getOrNull()?.profile?.let { _me.value = _me.value?.copy(profile = it) }
            refreshMe()
            Result.success(Unit)
        } else Result.failure(r.exceptionOrNull()!!)
    }

    suspend fun uploadPhoto(bytes: ByteArray, fileName: String, mime: String): Result<Unit> {
        val r = repo.uploadPhoto(bytes, fileName, mime)
        // Success is reported as soon as the upload succeeds, while the refreshed me arrives later
        // from the launched coroutine.
        return if (r.isSuccess) { refreshMe(); Result.success(Unit) } else Result.failure(r.exceptionOrNull()!!)
    }

    suspend fun deletePhoto(id: String): Result<Unit> {
        // Works like uploadPhoto: a failure is passed on unchanged and me is not touched.
        val r = repo.deletePhoto(id)
        return if (r.isSuccess) { refreshMe(); Result.success(Unit) } else Result.failure(r.exceptionOrNull()!!)
    }

}
