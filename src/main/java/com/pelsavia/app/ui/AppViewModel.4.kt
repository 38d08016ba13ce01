/*
 * Holds the app's screen state as private mutable flows that are exposed read-only, and each
 * action launches or awaits a Repo call and writes the result back into those flows. One-off user
 * notices go through a shared event flow rather than state. Signing out after account deletion
 * resets every feed to its initial value, so the screens start empty on the next sign-in.
 */
package com.pelsavia.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.CompatibilityScore
import com.pelsavia.app.data.CreditsResponse
import com.pelsavia.app.data.EventItem
import com.pelsavia.app.data.LikesCounts
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.data.MeResponse
import com.pelsavia.app.data.PlansResponse
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.SessionStore
import com.pelsavia.app.data.SupportTicket
import com.pelsavia.app.data.VerificationResponse
import com.pelsavia.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : ViewModel() {

    val repo = Repo(app)

    private val session = SessionStore(app)

    private val _auth = MutableStateFlow<AuthState>(AuthState.Loading)

    private val _me = MutableStateFlow<MeResponse?>(null)

    private val _discover = MutableStateFlow<Feed<Card>>(Feed.Loading)

    private val _likes = MutableStateFlow<Feed<Card>>(Feed.Loading)

    private val _likesSent = MutableStateFlow<List<Card>>(emptyList())

    private val _likesCounts = MutableStateFlow<LikesCounts?>(null)

    private val _matches = MutableStateFlow<Feed<MatchSummary>>(Feed.Loading)

    private val _chat = MutableStateFlow(ChatState())

    /**
     * With no collector, tryEmit drops the event. A collector that falls behind can leave up to 8
     * events waiting, and once that buffer is full tryEmit returns false and the notice is lost.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 8)
    private val _plans = MutableStateFlow<PlansResponse?>(null)
    private val _plansLoading = MutableStateFlow(false)
    private val _plansError = MutableStateFlow<String?>(null)
    private val _verification = MutableStateFlow(VerificationResponse())
    val verification: StateFlow<VerificationResponse> = _verification
    private val _verificationBusy = MutableStateFlow(false)
    val verificationBusy: StateFlow<Boolean> = _verificationBusy
    val eventList: StateFlow<Feed<EventItem>> = _eventList
    val credits: StateFlow<CreditsResponse?> = _credits
    val creditsError: StateFlow<String?> = _creditsError
    val tickets: StateFlow<Feed<SupportTicket>> = _tickets
    val compatibility: StateFlow<Map<String, CompatibilityScore>> = _compatibility

    /** Deletes the account and resets all local session state on success. */
    suspend fun deleteAccount(password: String): Result<Unit> =
        repo.deleteAccount(password).map {
            // This block runs only when the repo call succeeds. Auth is set last, so observers
            // that react to SignedOut see feeds that have already been cleared.
            session.clear()
            _me.value = null
            _discover.value = Feed.Loading
            _likes.value = Feed.Loading
            _likesSent.value = emptyList()
            _likesCounts.value = null
            _matches.value = Feed.Loading
            _chat.value = ChatState()
            _auth.value = AuthState.SignedOut
        }

    /** Unmatch a chat, then reload the match list. */
    suspend fun unmatch(matchId: String): Result<Unit> =
        repo.unmatch(matchId).map {
            // The list is reset to Loading before the forced reload, so the screen doesn't keep
            // showing the removed match while it waits.
            _matches.value = Feed.Loading
            loadMatches(force = true)
        }

    fun loadPlans(force: Boolean = false) {
        // The result is cached. A failed load leaves _plans null, so the next call without force
        // retries.
        if (!force && _plans.value != null) return
        _plansLoading.value = true
        _plansError.value = null
        viewModelScope.launch {
            repo.plans().onSuccess { _plans.value = it }
                .onFailure { _plansError.value = it.friendlyMessage() }
            // This runs after either the success or the failure branch, so the loading flag is
            // always cleared.
            _plansLoading.value = false
        }
    }

    /** Activates a profile boost and refreshes profile and plan data. */
    fun useBoost() {
        viewModelScope.launch {
            repo.boost()
                .onSuccess { r ->
                    _events.tryEmit(AppEvent.Notice(
                        if (r.already_active == true) "Your boost is already running."
                        else "Boost active — you're at the top of the deck for 30 minutes."
                    ))
                    refreshMe()
                    // Force bypasses the cache in loadPlans, so the plan data reflects the boost
                    // that was just used.
                    loadPlans(force = true)
                }
                .onFailure { _events.tryEmit(AppEvent.Notice(it.friendlyMessage())) }
        }
    }

    fun loadVerification() {
        viewModelScope.launch {
            // Failures are ignored here, and the previous verification state stays in place.
            repo.verification().onSuccess { _verification.value = it }
        }
    }

    fun submitVerification(
        phrase: String, bytes: ByteArray, fileName: String, mime: String,
        onDone: (error: String?) -> Unit,
    ) {
        // The busy flag is set before the launch, so it is already true when this returns. It is
        // cleared only after onDone has run on success.
        _verificationBusy.value = true
        viewModelScope.launch {
            repo.submitVerification(phrase, bytes, fileName, mime)
                .onSuccess {
                    _events.tryEmit(AppEvent.Notice(it.message ?: "Verification submitted."))
                    loadVerification()
                    refreshMe()
                    // onDone gets null on success or a readable message on failure, and is called
                    // exactly once per submission.
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
            _verificationBusy.value = false
        }
    }
}
