/*
 * Holds the app's screen state as read-only StateFlows, each backed by a private MutableStateFlow
 * that only this view model writes, plus a SharedFlow for one-off events. On creation it restores
 * the session from the stored token through repo.me. It then keeps watching the token, so that a
 * token that becomes blank moves a signed-in user to signed out. Most state starts as null or
 * Feed.Loading and stays that way until a load fills it. Sign-in goes through login, which checks
 * its input before calling the repo.
 */
package com.pelsavia.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.ApiException
import com.pelsavia.app.data.AppUpdateInfo
import com.pelsavia.app.data.BioRequest
import com.pelsavia.app.data.BioSuggestion
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.CompatibilityScore
import com.pelsavia.app.data.CreditsResponse
import com.pelsavia.app.data.DiscoverFilters
import com.pelsavia.app.data.EarningsResponse
import com.pelsavia.app.data.Endpoints
import com.pelsavia.app.data.EventItem
import com.pelsavia.app.data.EventSubmitRequest
import com.pelsavia.app.data.FeedComment
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.Icebreaker
import com.pelsavia.app.data.LikesCounts
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.data.MeResponse
import com.pelsavia.app.data.Message
import com.pelsavia.app.data.PhotoOrderSuggestResponse
import com.pelsavia.app.data.PlansResponse
import com.pelsavia.app.data.Preferences
import com.pelsavia.app.data.ProfilePatch
import com.pelsavia.app.data.RegisterRequest
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.ReportReason
import com.pelsavia.app.data.SessionStore
import com.pelsavia.app.data.SupportTicket
import com.pelsavia.app.data.TicketCreateRequest
import com.pelsavia.app.data.VerificationResponse
import com.pelsavia.app.data.friendlyMessage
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
class AppViewModel(internal val repo: Repo, private val session: SessionStore) : ViewModel() {

    // --- session / auth ----------------------------------------------------
    internal val _auth = MutableStateFlow<AuthState>(AuthState.Booting)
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

    internal val _likes = MutableStateFlow<Feed<Card>>(Feed.Loading)
    val likes: StateFlow<Feed<Card>> = _likes.asStateFlow()

    internal val _likesSent = MutableStateFlow<List<Card>>(emptyList())
    val likesSent: StateFlow<List<Card>> = _likesSent.asStateFlow()

    internal val _likesCounts = MutableStateFlow<LikesCounts?>(null)
    val likesCounts: StateFlow<LikesCounts?> = _likesCounts.asStateFlow()

    internal val _matches = MutableStateFlow<Feed<MatchSummary>>(Feed.Loading)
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

    /*
     * Holds the whole app's UI state as StateFlows that screens observe, and changes it through the
     * repository. At startup the stored session token decides whether auth becomes signed in or
     * signed out. Registration checks its input locally before calling the server, and on success
     * afterSignIn loads the profile and resets every list to Loading so the new account's data is
     * fetched again. Sign-out clears the same state. Profile and photo changes end by starting
     * refreshMe, so me is reloaded in the background after the call returns.
     */
    /**
     * This is Compose state rather than a flow, so it is read and written directly and not
     * collected.
     */
    var matchFlash = mutableStateOf<MatchFlash?>(null)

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

    /*
     * Holds the signed-in user's snapshot in a state flow and forwards profile, photo, bio, preference
     * and account calls to the repo. After a successful call it patches that snapshot with the
     * server's reply, falling back to the values it sent.
     */
    // Moves a photo one slot earlier or later and stores the order the server returns.
    suspend fun movePhoto(photoId: String, earlier: Boolean): Result<Unit> {
        // Sorting by order makes each index match the photo's displayed position.
        val photos = _me.value?.photos.orEmpty().sortedWith(PhotoOrderComparator())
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

    /*
     * Holds the app's screen state as private mutable flows that are exposed read-only, and each
     * action launches or awaits a Repo call and writes the result back into those flows. One-off user
     * notices go through a shared event flow rather than state. Signing out after account deletion
     * resets every feed to its initial value, so the screens start empty on the next sign-in.
     */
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

    /*
     * Holds screen state for events, credits and earnings. It loads each through repo calls launched
     * in viewModelScope and maps each Result's success or failure into state flows, with failures
     * turned into readable text by friendlyMessage. Event actions report through one-off
     * AppEvent.Notice emissions and then force an event reload. Credits and earnings are cached, so a
     * load is skipped once a value exists unless it is forced.
     */
    // The list last asked for, so the reload after an RSVP or a submission keeps the screen's filter.
    private var eventQuery: Pair<String, String?> = "nearby" to null

    // Shows the loading state only when forced or when nothing is loaded yet.
    fun loadEvents(mode: String = "nearby", city: String? = null, force: Boolean = false) {
        eventQuery = mode to city
        // A forced or first load shows Loading. A plain refresh of an already loaded list keeps
        // the old rows visible until the new result replaces them.
        if (force || _eventList.value !is Feed.Loaded) _eventList.value = Feed.Loading
        viewModelScope.launch {
            repo.events(mode, city)
                .onSuccess {
                    // A null events list counts as empty, so the screen gets Empty rather than a
                    // Loaded list with no rows.
                    val rows = it.events.orEmpty()
                    _eventList.value = if (rows.isEmpty()) Feed.Empty else Feed.Loaded(rows)
                }
                .onFailure { _eventList.value = Feed.Failed(it.friendlyMessage()) }
        }
    }

    fun rsvp(eventId: String, going: Boolean) {
        viewModelScope.launch {
            repo.rsvpEvent(eventId, going)
                .onSuccess {
                    // Uses "Updated" when the server sends no message, then forces a reload so the
                    // shown RSVP state matches the server.
                    _events.tryEmit(AppEvent.Notice(it.message ?: "Updated"))
                    loadEvents(eventQuery.first, eventQuery.second, force = true)
                }
                .onFailure { _events.tryEmit(AppEvent.Notice(it.friendlyMessage())) }
        }
    }

    /**
     * onDone receives null on success and the error text on failure. Failures emit no notice, so
     * the caller must show the returned text itself.
     */
    fun submitEvent(req: EventSubmitRequest, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            repo.submitEvent(req)
                .onSuccess {
                    _events.tryEmit(AppEvent.Notice(it.message ?: "Event submitted."))
                    loadEvents(eventQuery.first, eventQuery.second, force = true)
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    fun loadCredits(force: Boolean = false) {
        if (_credits.value != null && !force) return
        // Clears any earlier error before retrying, while the previously loaded credits stay in
        // place until a success replaces them.
        _creditsError.value = null
        viewModelScope.launch {
            repo.credits()
                .onSuccess { _credits.value = it }
                .onFailure { _creditsError.value = it.friendlyMessage() }
        }
    }

    fun spendCredits(item: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            repo.spendCredits(item)
                .onSuccess {
                    val cur = _credits.value
                    // Only the balance is patched from the spend response. If credits were never
                    // loaded, nothing is stored, and the next loadCredits fetches them in full.
                    if (cur != null) _credits.value = cur.copy(balance = it.balance)
                    refreshMe()
                    onDone(it.message ?: "Done")
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    fun loadEarnings(force: Boolean = false) {
        // Uses the same caching rule as loadCredits, so once earnings are loaded only force = true
        // fetches them again.
        if (_earnings.value != null && !force) return
        _earningsError.value = null
        viewModelScope.launch {
            repo.earnings()
                .onSuccess { _earnings.value = it }
                .onFailure { _earningsError.value = it.friendlyMessage() }
        }
    }

    /*
     * Holds the account, credit and support-ticket state as flows and runs each user action as a
     * coroutine in viewModelScope that calls Repo and handles its Result. On success it updates the
     * cached flows, may post a notice on the event flow and starts follow-up reloads. On failure it
     * passes a friendly message to the caller's onDone; on success onDone gets null. The ticket list
     * moves through the Feed states Loading, Loaded, Empty and Failed.
     */
    // ---- credits / tipping / payouts ----

    fun sendTip(userId: String, amount: Int, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            repo.tip(userId, amount)
                .onSuccess { r ->
                    r.balance?.let { _credits.value = _credits.value?.copy(balance = it) }
                    _events.tryEmit(AppEvent.Notice(r.message ?: "Tip sent."))
                    refreshMe()
                    loadEarnings(true)
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    fun setTipsEnabled(enabled: Boolean, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // Only the profile inside the cached me response is replaced, and only when the
            // response returns one; if me was never loaded it stays null.
            repo.patchMe(ProfilePatch(tips_enabled = enabled))
                .onSuccess { r -> r.profile?.let { _me.value = _me.value?.copy(profile = it) }; onDone(null) }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    fun requestPayout(credits: Int, method: String, destination: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            repo.requestPayout(credits, method, destination)
                .onSuccess { r ->
                    _events.tryEmit(AppEvent.Notice(r.message ?: "Withdrawal requested."))
                    loadEarnings(true)
                    refreshMe()
                    loadCredits(true)
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    // ---- support tickets ----

    fun loadTickets(force: Boolean = false) {
        // A non-forced reload keeps an already Loaded list on screen until the response arrives;
        // forced reloads and every other state switch to Loading first.
        if (force || _tickets.value !is Feed.Loaded) _tickets.value = Feed.Loading
        viewModelScope.launch {
            repo.supportTickets()
                .onSuccess { r ->
                    val list = r.tickets.orEmpty()
                    // A null list and an empty list both become Empty, so Loaded always holds at
                    // least one ticket.
                    _tickets.value = if (list.isEmpty()) Feed.Empty else Feed.Loaded(list)
                }
                .onFailure { _tickets.value = Feed.Failed(it.friendlyMessage()) }
        }
    }

    fun createTicket(req: TicketCreateRequest, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // loadTickets only launches its own coroutine, so onDone runs before the refreshed
            // list arrives.
            repo.createTicket(req)
                .onSuccess { _events.tryEmit(AppEvent.Notice(it.message ?: "Ticket submitted.")); loadTickets(true); onDone(null) }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    fun replyTicket(ticketId: String, message: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // The reply is not merged into the local list; the whole list is force-reloaded
            // instead.
            repo.replyTicket(ticketId, message)
                .onSuccess { loadTickets(true); onDone(null) }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    /*
     * Holds app-wide screen state in state flows filled from one shared repository: per-person
     * compatibility scores, report reasons, update availability and notices, and a diagnostics dump
     * with its loading and error flags. Each loader checks its cached value or flag first, then
     * launches in the view model scope and writes the result back to its flow. One-off messages go out
     * as events on a shared flow.
     */
    /** Lazily fetch a compatibility score for one person (cached). */
    fun loadCompatibility(userId: String) {
        if (userId.isBlank()) return
        if (_compatibility.value.containsKey(userId)) return
        viewModelScope.launch {
            // Only the requested id's score is kept. If the response has no scores, or no entry
            // for that id, nothing is cached and a later call fetches again. Adding with + builds
            // a new map, so the state flow sees a changed value.
            repo.compatibility(listOf(userId)).onSuccess { data ->
                data.scores?.get(userId)?.let { s ->
                    _compatibility.value = _compatibility.value + (userId to s)
                }
            }
        }
    }

    /** Conversation openers for the given user; an empty list when none are returned. */
    suspend fun icebreakers(userId: String): Result<List<Icebreaker>> =
        repo.icebreakers(userId).map { it.icebreakers ?: emptyList() }

    fun loadReportReasons() {
        // An empty response leaves the list empty, so the next call fetches again.
        if (_reportReasons.value.isNotEmpty()) return
        viewModelScope.launch {
            repo.reportReasons().onSuccess { _reportReasons.value = it.reasons ?: emptyList() }
        }
    }

    fun report(userId: String, reason: String) {
        viewModelScope.launch {
            repo.report(userId, reason).onSuccess {
                // Both outcomes reach the user as Notice events.
                _events.tryEmit(AppEvent.Notice("Thanks — our team will review that profile."))
            }.onFailure { _events.tryEmit(AppEvent.Notice(it.friendlyMessage())) }
        }
    }

    /** Check for a newer APK (no-op if already checked). force=true is a manual recheck. */
    fun checkForUpdate(currentVersionCode: Int, force: Boolean = false) {
        if (updateChecked && !force) return
        updateChecked = true
        // Only manual rechecks show progress and result text; automatic checks change only the
        // available-update flow.
        if (force) _updateNotice.value = "Checking…"
        viewModelScope.launch {
            repo.appUpdate(Endpoints.updateUrl)
                .onSuccess { info ->
                    val newer = info.versionCode > currentVersionCode && info.apk_url.isNotBlank()
                    // With current 41, server 42 and a non-blank apk url, the info is stored;
                    // server 41, or a blank url, clears it to null.
                    _availableUpdate.value = if (newer) info else null
                    if (force) _updateNotice.value = if (newer)
                        "Version ${info.versionName} is ready. Tap the banner to get it."
                    else "You have the newest version."
                }
                .onFailure { if (force) _updateNotice.value = "Could not check. ${it.friendlyMessage()}" }
        }
    }

    /**
     * updateChecked stays true, so only a forced check can show the banner again.
     */
    fun dismissUpdate() { _availableUpdate.value = null }

    /** Loads the diagnostics dump, pretty-printed when it parses as JSON. */
    fun loadDiagnostics(force: Boolean = false) {
        if (_diagnostics.value != null && !force) return
        _diagnosticsLoading.value = true
        _diagnosticsError.value = null
        viewModelScope.launch {
            // If prettyJson throws, the raw text is stored unchanged.
            repo.diagnostics().onSuccess { raw ->
                _diagnostics.value = runCatching { repo.prettyJson(raw) }.getOrDefault(raw)
            }.onFailure { _diagnosticsError.value = it.friendlyMessage() }
            _diagnosticsLoading.value = false
        }
    }

    /*
     * Holds the app's remote-data screens (discover cards, likes, matches, member search and the post
     * feed) as Feed state flows and sends one-off AppEvent notices and match alerts through a shared
     * flow. Each load method sets Loading, calls Repo on viewModelScope and maps the Result to Loaded,
     * Empty (empty or null list) or Failed with a friendly message. Swipes remove the card from the
     * local lists before the network call, then adjust the like count and matches from the response.
     */
    /** Loads the discover cards; skipped once loaded unless [force] is set. */
    fun loadDiscover(force: Boolean = false) {
        if (discoverLoaded && !force) return
        // Only a forced reload resets to Loading; on the first load the flow already starts as
        // Loading.
        if (force) _discover.value = Feed.Loading
        viewModelScope.launch {
            repo.discover()
                .onSuccess { res ->
                    discoverLoaded = true
                    // Keep the local filters in sync with the server's.
                    _discoverFilters.value = res.filters
                    // A response without a count leaves the previous value as it was.
                    res.remaining_likes?.let { _remainingLikes.value = it }
                    val cards = res.profiles.orEmpty()
                    _discover.value = if (cards.isEmpty()) Feed.Empty else Feed.Loaded(cards)
                }
                .onFailure { e -> _discover.value = Feed.Failed(e.friendlyMessage()) }
        }
    }

    /** Sends a swipe for [card]. On a mutual match, emits [AppEvent.Matched]. */
    fun swipe(card: Card, action: String) {
        // optimistic: drop the card immediately
        (_likes.value as? Feed.Loaded)?.let { cur ->
            val rest = cur.items.filterNot { it.user_id == card.user_id }
            // Removes by user_id, so every entry for that user goes; removing the last card gives
            // Empty rather than an empty Loaded list.
            _likes.value = if (rest.isEmpty()) Feed.Empty else Feed.Loaded(rest)
        }
        // Only superlikes spend the local count, e.g. 3 becomes 2 and 0 stays 0; the server's
        // remaining_likes later replaces this guess.
        if (action == "superlike") {
            _remainingLikes.value = _remainingLikes.value?.let { (it - 1).coerceAtLeast(0) }
        }
        // The card also leaves the discover stack right away, whether or not the request later
        // fails.
        val cur = _discover.value
        if (cur is Feed.Loaded) {
            val rest = cur.items.filterNot { it.user_id == card.user_id }
            _discover.value = if (rest.isEmpty()) Feed.Empty else Feed.Loaded(rest)
        }
        viewModelScope.launch {
            repo.swipe(card.user_id, action)
                .onSuccess { res ->
                    res.remaining_likes?.let { _remainingLikes.value = it }
                    if (res.matched) {
                        _events.tryEmit(AppEvent.Matched(card.display_name))
                        // Resetting to Loading is what makes the next unforced loadMatches fetch
                        // again, since that call skips only when matches are already Loaded.
                        _matches.value = Feed.Loading
                    }
                }
                .onFailure { e ->
                    if (e is ApiException && e.code == "like_limit_reached") {
                        _events.tryEmit(AppEvent.Notice("You're out of likes for today. Come back tomorrow or go premium."))
                    } else {
                        _events.tryEmit(AppEvent.Notice(e.friendlyMessage()))
                    }
                }
        }
    }

    fun undoSwipe() {
        viewModelScope.launch {
            repo.swipeUndo()
                .onSuccess { res ->
                    _events.tryEmit(AppEvent.Notice(res.message ?: "Undo successful!"))
                    // Both lists are force-reloaded because the swiped card was already removed
                    // locally and has to come back from the server.
                    loadDiscover(true)
                    loadLikes(true)
                }
                .onFailure { e -> _events.tryEmit(AppEvent.Notice(e.friendlyMessage())) }
        }
    }

    fun loadLikes(force: Boolean = false) {
        viewModelScope.launch {
            // Unlike loadDiscover, this check runs inside the coroutine and looks at the current
            // state, not a loaded flag.
            if (!force && _likes.value is Feed.Loaded) return@launch
            // The fetch itself (received, sent and counts) is AppViewModelLoadLikes.kt's.
            fetchLikes(force)
        }
    }

    /** Search members; queries shorter than two characters clear the results. */
    fun searchMembers(query: String) {
        // The raw query is stored for the text field; responses compare against its trimmed form.
        _searchQuery.value = query
        val q = query.trim()
        // For example " a " trims to "a", length 1, so the results clear and no request is sent.
        if (q.length < 2) { _search.value = Feed.Empty; return }
        _search.value = Feed.Loading
        viewModelScope.launch {
            repo.search(q)
                .onSuccess { res ->
                    if (_searchQuery.value.trim() == q) {    // ignore stale responses
                        val users = res.users.orEmpty()
                        _search.value = if (users.isEmpty()) Feed.Empty else Feed.Loaded(users)
                    }
                }
                .onFailure { e ->
                    if (_searchQuery.value.trim() == q) _search.value = Feed.Failed(e.friendlyMessage())
                }
        }
    }

    fun clearSearch() { _searchQuery.value = ""; _search.value = Feed.Empty }

    fun loadMatches(force: Boolean = false) {
        viewModelScope.launch {
            if (!force && _matches.value is Feed.Loaded) return@launch
            fetchMatches(force)
        }
    }

    fun loadFeed(force: Boolean = false) {
        if (feedLoaded && !force) return
        // An unforced load after a failure keeps any loaded posts on screen and shows Loading only
        // when none are loaded yet.
        if (force || _feed.value !is Feed.Loaded) _feed.value = Feed.Loading
        viewModelScope.launch {
            repo.feed()
                .onSuccess { res ->
                    feedLoaded = true
                    val posts = res.posts.orEmpty()
                    _feed.value = if (posts.isEmpty()) Feed.Empty else Feed.Loaded(posts)
                }
                .onFailure { e -> _feed.value = Feed.Failed(e.friendlyMessage()) }
        }
    }

    /*
     * Keeps the feed in a state flow and one-off notices in a shared flow, and runs every repository
     * call in viewModelScope. Create, delete and comment actions report back through onDone: null on
     * success, a friendly message on failure. Likes and reactions edit the post in place at once, then
     * overwrite it with the server's values when the reply arrives. Errors from those two actions go
     * out as Notice events instead of callbacks.
     */
    fun createPost(content: String, image: ByteArray?, mime: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // Content is trimmed before sending, and a successful post triggers a full
            // loadFeed(true) before onDone(null) is called.
            repo.createPost(content.trim(), image, mime)
                .onSuccess { loadFeed(true); onDone(null) }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    /** Removes a post and drops it from the loaded feed. */
    fun deletePost(postId: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            repo.deletePost(postId)
                .onSuccess {
                    // Only a Loaded feed is filtered; a feed in any other state is left as is, but
                    // onDone still reports success.
                    val current = _feed.value
                    if (current is Feed.Loaded) {
                        val filtered = current.items.filter { it.id != postId }
                        // Removing the last post switches to Empty, so the UI never holds a Loaded
                        // feed with no items.
                        _feed.value = if (filtered.isEmpty()) Feed.Empty else Feed.Loaded(filtered)
                    }
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    // ---- Post social: likes, reactions, comments ----

    /** Optimistically flips this account's like on a post, then settles to the server's count. */
    fun togglePostLike(post: FeedPost) {
        // Optimistic flip first.
        updatePost(post.id) {
            // Example: liked with 5 likes becomes unliked with 4; coerceAtLeast keeps a count of 0
            // from dropping to -1.
            if (it.user_liked) it.copy(user_liked = false, likes_count = (it.likes_count - 1).coerceAtLeast(0))
            else it.copy(user_liked = true, likes_count = it.likes_count + 1)
        }
        viewModelScope.launch {
            // On success both fields are replaced by the server's like state and count, whatever
            // the optimistic step set.
            repo.togglePostLike(post.id)
                .onSuccess { r ->
                    updatePost(post.id) { it.copy(user_liked = r.user_liked, likes_count = r.likes_count) }
                }
                .onFailure { _events.tryEmit(AppEvent.Notice(it.friendlyMessage())) }
        }
    }

    /** Toggles this account's chosen emoji reaction on a post with an optimistic swap. */
    fun reactToPost(post: FeedPost, emoji: String) {
        val mine = post.my_reactions ?: emptyList()
        // wasActive is read from the post passed in by the caller, not from the copy currently
        // held in the feed.
        val wasActive = emoji in mine
        // Optimistic counts map and mine list.
        val counts = (post.reactions ?: emptyMap()).toMutableMap()
        // Example: counts {a=1} with a already mine gives a=0, and filterValues below then removes
        // that key.
        counts[emoji] = ((counts[emoji] ?: 0) + (if (wasActive) -1 else 1)).coerceAtLeast(0)
        updatePost(post.id) {
            it.copy(
                reactions = counts.filterValues { v -> v > 0 },
                my_reactions = if (wasActive) mine.minus(emoji) else mine.plus(emoji),
            )
        }
        viewModelScope.launch {
            repo.reactToPost(post.id, emoji)
                .onSuccess { r ->
                    updatePost(post.id) { p ->
                        val serverCounts = r.reactions ?: p.reactions ?: emptyMap()
                        val mineNow = p.my_reactions ?: emptyList()
                        p.copy(
                            reactions = serverCounts,
                            my_reactions = if (r.active) mineNow.minus(emoji).plus(emoji) else mineNow.minus(emoji),
                        )
                    }
                }
                .onFailure { _events.tryEmit(AppEvent.Notice(it.friendlyMessage())) }
        }
    }

    /** Loads the full comment thread for a post. */
    suspend fun comments(postId: String): Result<List<FeedComment>> =
        repo.postComments(postId).map { it.comments ?: emptyList() }

    /** Adds a comment, then folds the authoritative count + new preview into the post. */
    fun addComment(postId: String, text: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            repo.addComment(postId, text.trim())
                .onSuccess { r ->
                    val added = r.comment
                    updatePost(postId) { p ->
                        p.copy(
                            comments_count = r.comments_count ?: (p.comments_count + 1),
                            recent_comments = if (added != null) (p.recent_comments ?: emptyList()) + added
                            else p.recent_comments,
                        )
                    }
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    /*
     * Keeps the chat screen, the feed and one-off notices as flows, and updates them from coroutine
     * calls into Repo. openChat resets the chat state for a match, loads its messages and marks it
     * read. refreshChat, sendMessage and reactToMessage then act on whichever match the chat state
     * currently holds. Results are applied by replacing the whole state value with a copy, so
     * collectors always see a consistent snapshot. Safety actions report their outcome through the
     * events flow.
     */
    /**
     * Apply [change] to the post with [postId] and republish, without touching
     * the loading/loaded/error state. No-op if the list isn't loaded.
     */
    private fun updatePost(postId: String, change: (FeedPost) -> FeedPost) {
        val current = _feed.value
        if (current is Feed.Loaded) {
            // Items are matched by id and the rest keep their order, e.g. ids a, b, c with postId
            // b give a, change(b), c.
            _feed.value = Feed.Loaded(current.items.map { if (it.id == postId) change(it) else it })
        }
    }

    // ---- Messaging ---------------------------------------------------------

    fun openChat(matchId: String, peerName: String) {
        // Replacing the state clears messages, error and sending left over from the previous chat
        // before loading starts.
        _chat.value = ChatState(matchId = matchId, peerName = peerName, loading = true)
        refreshChat()
        // Reading changes the match's unread count, so the Matches list is refetched (quietly, as
        // it is not on screen) to drop its badge.
        viewModelScope.launch { repo.markRead(matchId).onSuccess { fetchMatches(false) } }
    }

    fun refreshChat() {
        val matchId = _chat.value.matchId ?: return
        viewModelScope.launch {
            repo.messages(matchId)
                .onSuccess { res ->
                    if (_chat.value.matchId != matchId) return@onSuccess
                    // ascending by time
                    val msgs = (res.messages ?: emptyList()).sortedWith(MessageCreatedAtComparator())
                    _chat.value = _chat.value.copy(loading = false, error = null, messages = msgs)
                }
                .onFailure { e ->
                    if (_chat.value.matchId == matchId) {
                        _chat.value = _chat.value.copy(loading = false, error = e.friendlyMessage())
                    }
                }
        }
    }

    fun closeChat() {
        _chat.value = ChatState()
    }

    fun sendMessage(text: String) {
        val matchId = _chat.value.matchId ?: return
        val trimmed = text.trim()
        // The sending flag stops a double tap from posting the same text twice while a send is
        // still pending.
        if (trimmed.isEmpty() || _chat.value.sending) return
        _chat.value = _chat.value.copy(sending = true)
        viewModelScope.launch {
            repo.sendMessage(matchId, trimmed)
                .onSuccess { res ->
                    val m = res.message
                    val current = _chat.value
                    // append the sent message unless one with the same id is already shown
                    _chat.value = current.copy(
                        sending = false,
                        messages = if (m == null || current.messages.any { it.id == m.id }) current.messages
                        else current.messages + m
                    )
                    loadMatches(true)
                }
                .onFailure { e -> _chat.value = _chat.value.copy(sending = false, error = e.friendlyMessage()) }
        }
    }

    fun reactToMessage(message: Message, emoji: String) {
        val matchId = _chat.value.matchId ?: return
        // The update below matches by id, so a blank id would also change every other message with
        // a blank id.
        if (message.id.isBlank()) return
        viewModelScope.launch {
            repo.reactToMessage(matchId, message.id, emoji)
                .onSuccess { res ->
                    val updated = res.reactions ?: emptyList()
                    _chat.value = _chat.value.copy(
                        messages = _chat.value.messages.map {
                            if (it.id == message.id) it.copy(reactions = updated) else it
                        }
                    )
                }
                .onFailure { e -> _events.tryEmit(AppEvent.Notice(e.friendlyMessage())) }
        }
    }

    // ---- Safety actions ----------------------------------------------------

    fun report(userId: String) {
        viewModelScope.launch {
            repo.report(userId, "Reported from app")
                .onSuccess { _events.tryEmit(AppEvent.Notice("Thanks — our team will review that profile.")) }
                .onFailure { e -> _events.tryEmit(AppEvent.Notice(e.friendlyMessage())) }
        }
    }

    fun block(userId: String) {
        viewModelScope.launch {
            repo.block(userId)
                .onSuccess {
                    _events.tryEmit(AppEvent.Notice("User blocked."))
                    // After a successful block, the discover, likes and matches lists are reloaded
                    // with force.
                    loadDiscover(force = true)
                    loadLikes(force = true)
                    loadMatches(force = true)
                }
                .onFailure { e -> _events.tryEmit(AppEvent.Notice(e.friendlyMessage())) }
        }
    }
}

data class MatchFlash(val matchId: String, val title: String, val uid: String)
