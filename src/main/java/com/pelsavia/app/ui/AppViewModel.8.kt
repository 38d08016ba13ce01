/*
 * Holds the app's remote-data screens (discover cards, likes, matches, member search and the post
 * feed) as Feed state flows and sends one-off AppEvent notices and match alerts through a shared
 * flow. Each load method sets Loading, calls Repo on viewModelScope and maps the Result to Loaded,
 * Empty (empty or null list) or Failed with a friendly message. Swipes remove the card from the
 * local lists before the network call, then adjust the like count and matches from the response.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.ApiException
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.DiscoverFilters
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Single source of truth for remote data + transient UI events (notices, match popups). */
class AppViewModel(private val repo: Repo) : ViewModel() {

    /**
     * Set only on a successful discover response, so after a failure the next unforced
     * loadDiscover tries again.
     */
    private var discoverLoaded = false
    private val _discover = MutableStateFlow<Feed<Card>>(Feed.Loading)
    private val _discoverFilters = MutableStateFlow<DiscoverFilters?>(null)

    /**
     * Null means the count is not known yet; it is only set from a server response, and local
     * decrements keep null as null.
     */
    private val _remainingLikes = MutableStateFlow<Int?>(null)

    private val _likes = MutableStateFlow<Feed<Card>>(Feed.Empty)
    private val _matches = MutableStateFlow<Feed<MatchSummary>>(Feed.Loading)

    private val _search = MutableStateFlow<Feed<Card>>(Feed.Empty)
    val search: StateFlow<Feed<Card>> = _search.asStateFlow()
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _feed = MutableStateFlow<Feed<FeedPost>>(Feed.Loading)

    /**
     * With no replay, events sent while nothing is collecting are dropped; the 16-slot buffer lets
     * tryEmit succeed without suspending while collectors fall behind.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 16)

    private var feedLoaded = false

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
            _likes.value = Feed.Loading
            repo.likes()
                .onSuccess { res ->
                    val cards = res.profiles.orEmpty()
                    _likes.value = if (cards.isEmpty()) Feed.Empty else Feed.Loaded(cards)
                }
                .onFailure { e -> _likes.value = Feed.Failed(e.friendlyMessage()) }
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
            _matches.value = Feed.Loading
            repo.matches()
                .onSuccess { res ->
                    val matches = res.matches.orEmpty()
                    _matches.value = if (matches.isEmpty()) Feed.Empty else Feed.Loaded(matches)
                }
                .onFailure { e -> _matches.value = Feed.Failed(e.friendlyMessage()) }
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

}
