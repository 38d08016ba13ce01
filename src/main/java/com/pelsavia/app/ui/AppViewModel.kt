/*
 * Holds the app's screen state as read-only StateFlows, each backed by a private MutableStateFlow
 * that only this view model writes, plus a SharedFlow for one-off events. On creation it restores
 * the session from the stored token through repo.me. It then keeps watching the token, so that a
 * token that becomes blank moves a signed-in user to signed out. Most state starts as null or
 * Feed.Loading and stays that way until a load fills it. Sign-in goes through login, which checks
 * its input before calling the repo.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.AppUpdateInfo
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.CompatibilityScore
import com.pelsavia.app.data.CreditsResponse
import com.pelsavia.app.data.DiscoverFilters
import com.pelsavia.app.data.EarningsResponse
import com.pelsavia.app.data.EventItem
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.LikesCounts
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.data.MeResponse
import com.pelsavia.app.data.PlansResponse
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.ReportReason
import com.pelsavia.app.data.SessionStore
import com.pelsavia.app.data.SupportTicket
import com.pelsavia.app.data.VerificationResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Uses repo for server calls and session for the stored token, which is read both as a current
 * value in bootstrap and as a flow in init.
 */
class AppViewModel(private val repo: Repo, private val session: SessionStore) : ViewModel() {

    // --- session / auth ----------------------------------------------------
    private val _auth = MutableStateFlow<AuthState>(AuthState.Booting)
    /**
     * Starts at Booting so screens can wait until bootstrap settles on SignedIn or SignedOut.
     */
    val auth: StateFlow<AuthState> = _auth.asStateFlow()

    private val _me = MutableStateFlow<MeResponse?>(null)
    /**
     * Stays null until repo.me succeeds in bootstrap; myUserId reads the user id from it.
     */
    val me: StateFlow<MeResponse?> = _me.asStateFlow()

    // --- feeds -------------------------------------------------------------
    private val _discover = MutableStateFlow<Feed<Card>>(Feed.Loading)
    val discover: StateFlow<Feed<Card>> = _discover.asStateFlow()

    private val _likes = MutableStateFlow<Feed<Card>>(Feed.Loading)
    val likes: StateFlow<Feed<Card>> = _likes.asStateFlow()

    private val _likesSent = MutableStateFlow<List<Card>>(emptyList())
    val likesSent: StateFlow<List<Card>> = _likesSent.asStateFlow()

    private val _likesCounts = MutableStateFlow<LikesCounts?>(null)
    val likesCounts: StateFlow<LikesCounts?> = _likesCounts.asStateFlow()

    private val _matches = MutableStateFlow<Feed<MatchSummary>>(Feed.Loading)
    val matches: StateFlow<Feed<MatchSummary>> = _matches.asStateFlow()

    private val _chat = MutableStateFlow(ChatState())
    val chat: StateFlow<ChatState> = _chat.asStateFlow()

    // Remaining daily likes; null = not yet read.
    private val _remainingLikes = MutableStateFlow<Int?>(null)
    /**
     * Bootstrap seeds this from the daily likesRemaining of the me response, so it stays null when
     * that response has no daily block.
     */
    val remainingLikes: StateFlow<Int?> = _remainingLikes.asStateFlow()

    private val _feed = MutableStateFlow<Feed<FeedPost>>(Feed.Loading)
    val feed: StateFlow<Feed<FeedPost>> = _feed.asStateFlow()

    // --- events / infra ----------------------------------------------------
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 8)
    /**
     * With no replay, events emitted while nothing collects are dropped; the extra buffer of eight
     * only lets emitters run ahead of slow collectors.
     */
    val events: SharedFlow<AppEvent> = _events.asSharedFlow()

    // Discover filters; null until the first load.
    private val _discoverFilters = MutableStateFlow<DiscoverFilters?>(null)
    val discoverFilters: StateFlow<DiscoverFilters?> = _discoverFilters.asStateFlow()

    // Upgrade plans; null until loaded.
    private val _plans = MutableStateFlow<PlansResponse?>(null)
    val plans: StateFlow<PlansResponse?> = _plans.asStateFlow()
    private val _plansLoading = MutableStateFlow(false)
    val plansLoading: StateFlow<Boolean> = _plansLoading.asStateFlow()
    private val _plansError = MutableStateFlow<String?>(null)
    val plansError: StateFlow<String?> = _plansError.asStateFlow()

    // Profile diagnostics; null until loaded.
    private val _diagnostics = MutableStateFlow<String?>(null)
    val diagnostics: StateFlow<String?> = _diagnostics.asStateFlow()
    private val _diagnosticsLoading = MutableStateFlow(false)
    val diagnosticsLoading: StateFlow<Boolean> = _diagnosticsLoading.asStateFlow()
    private val _diagnosticsError = MutableStateFlow<String?>(null)
    val diagnosticsError: StateFlow<String?> = _diagnosticsError.asStateFlow()

    // Available app update; null when there is none.
    private val _availableUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val availableUpdate: StateFlow<AppUpdateInfo?> = _availableUpdate.asStateFlow()

    private val _updateNotice = MutableStateFlow<String?>(null)
    val updateNotice: StateFlow<String?> = _updateNotice.asStateFlow()

    /** Report reasons for the report sheet. */
    private val _reportReasons = MutableStateFlow<List<ReportReason>>(emptyList())
    val reportReasons: StateFlow<List<ReportReason>> = _reportReasons.asStateFlow()

    private var discoverLoaded = false
    private var feedLoaded = false
    private var updateChecked = false

    /**
     * Kotlin initializes properties and init blocks in source order, so the fields declared below
     * this block are not yet set when it runs; code reached from here must only touch fields
     * declared above it.
     */
    init {
        bootstrap()
        // Follow the stored token for the lifetime of the view model.
        viewModelScope.launch {
            // Collecting delivers the current token first and then every change, for as long as
            // viewModelScope is active.
            session.token.collect { token ->
                if (token.isNullOrBlank() && _auth.value == AuthState.SignedIn) {
                    _auth.value = AuthState.SignedOut
                }
            }
        }
    }

    private val _verification = MutableStateFlow<VerificationResponse?>(null)
    val verification: StateFlow<VerificationResponse?> = _verification.asStateFlow()
    private val _verificationBusy = MutableStateFlow(false)
    val verificationBusy: StateFlow<Boolean> = _verificationBusy.asStateFlow()

    private val _eventList = MutableStateFlow<Feed<EventItem>>(Feed.Loading)
    val eventList: StateFlow<Feed<EventItem>> = _eventList.asStateFlow()

    private val _credits = MutableStateFlow<CreditsResponse?>(null)
    val credits: StateFlow<CreditsResponse?> = _credits.asStateFlow()
    private val _creditsError = MutableStateFlow<String?>(null)
    val creditsError: StateFlow<String?> = _creditsError.asStateFlow()

    private val _tickets = MutableStateFlow<Feed<SupportTicket>>(Feed.Loading)
    val tickets: StateFlow<Feed<SupportTicket>> = _tickets.asStateFlow()

    private val _compatibility = MutableStateFlow<Map<String, CompatibilityScore>>(emptyMap())
    val compatibility: StateFlow<Map<String, CompatibilityScore>> = _compatibility.asStateFlow()

    private val _earnings = MutableStateFlow<EarningsResponse?>(null)
    val earnings: StateFlow<EarningsResponse?> = _earnings.asStateFlow()
    private val _earningsError = MutableStateFlow<String?>(null)
    val earningsError: StateFlow<String?> = _earningsError.asStateFlow()

    /**
     * Starts at Feed.Empty rather than Loading because no search has run yet.
     */
    private val _search = MutableStateFlow<Feed<Card>>(Feed.Empty)
    val search: StateFlow<Feed<Card>> = _search.asStateFlow()
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /** Id of the signed-in user, or null when not loaded. */
    val myUserId: String?
        get() = _me.value?.user?.id

    /** Boot: if a token exists, try loading the current user to restore the session. */
    private fun bootstrap() {
        // The outcome is written to the flows inside this coroutine, so callers never wait on it;
        // they observe auth instead.
        viewModelScope.launch {
            // Reads the token once at boot. A null or blank token goes straight to SignedOut
            // without a network call.
            if (session.token.value.isNullOrBlank()) {
                _auth.value = AuthState.SignedOut
                return@launch
            }
            // The user and remaining likes are written before auth becomes SignedIn, so anything
            // that reacts to SignedIn already sees them.
            repo.me().onSuccess {
                _me.value = it
                _remainingLikes.value = it.daily?.likesRemaining
                _auth.value = AuthState.SignedIn
            }.onFailure {
                // Could not restore the session → back to sign-in.
                session.clear()
                // The token was just cleared, but the watcher in init ignores that while auth is
                // Booting, so this line is what ends the boot.
                _auth.value = AuthState.SignedOut
            }
        }
    }

    // --- auth actions ------------------------------------------------------
    suspend fun login(email: String, password: String): Result<Unit> {
        // isBlank also rejects whitespace-only input. The check returns a failure whose message
        // can be shown directly, without calling the repo.
        if (email.isBlank() || password.isBlank()) {
            return Result.failure(IllegalArgumentException("Enter your email and password."))
        }
        // afterSignIn runs only when the repo login succeeds, and its Unit result becomes the
        // success value. map does not catch exceptions, so anything afterSignIn throws reaches the
        // caller instead of becoming a failure Result.
        return repo.login(email, password).map { afterSignIn() }
    }

}
