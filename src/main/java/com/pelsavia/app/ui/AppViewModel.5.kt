/*
 * Holds screen state for events, credits and earnings. It loads each through repo calls launched
 * in viewModelScope and maps each Result's success or failure into state flows, with failures
 * turned into readable text by friendlyMessage. Event actions report through one-off
 * AppEvent.Notice emissions and then force an event reload. Credits and earnings are cached, so a
 * load is skipped once a value exists unless it is forced.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.CreditsResponse
import com.pelsavia.app.data.EarningsResponse
import com.pelsavia.app.data.EventItem
import com.pelsavia.app.data.EventSubmitRequest
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    // Events
    private val _eventList = MutableStateFlow<Feed<EventItem>>(Feed.Loading)

    // Shows the loading state only when forced or when nothing is loaded yet.
    fun loadEvents(mode: String = "nearby", city: String? = null, force: Boolean = false) {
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
                .onFailure { _eventList.value = Feed.Failed(friendlyMessage(it)) }
        }
    }




    fun rsvp(eventId: String, going: Boolean) {
        viewModelScope.launch {
            repo.rsvpEvent(eventId, going)
                .onSuccess {
                    // Uses "Updated" when the server sends no message, then forces a reload so the
                    // shown RSVP state matches the server.
                    _events.tryEmit(AppEvent.Notice(it.message ?: "Updated"))
                    loadEvents(force = true)
                }
                .onFailure { _events.tryEmit(AppEvent.Notice(friendlyMessage(it))) }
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
                    loadEvents(force = true)
                    onDone(null)
                }
                .onFailure { onDone(friendlyMessage(it)) }
        }
    }

    // ── Credits ──────────────────────────────────────────────────────────────
    private val _credits = MutableStateFlow<CreditsResponse?>(null)
    val credits: StateFlow<CreditsResponse?> = _credits
    private val _creditsError = MutableStateFlow<String?>(null)
    val creditsError: StateFlow<String?> = _creditsError

    fun loadCredits(force: Boolean = false) {
        if (_credits.value != null && !force) return
        // Clears any earlier error before retrying, while the previously loaded credits stay in
        // place until a success replaces them.
        _creditsError.value = null
        viewModelScope.launch {
            repo.credits()
                .onSuccess { _credits.value = it }
                .onFailure { _creditsError.value = friendlyMessage(it) }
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
                .onFailure { onDone(friendlyMessage(it)) }
        }
    }

    // ── Earnings ─────────────────────────────────────────────────────────────
    private val _earnings = MutableStateFlow<EarningsResponse?>(null)
    val earnings: StateFlow<EarningsResponse?> = _earnings
    private val _earningsError = MutableStateFlow<String?>(null)
    val earningsError: StateFlow<String?> = _earningsError

    fun loadEarnings(force: Boolean = false) {
        // Uses the same caching rule as loadCredits, so once earnings are loaded only force = true
        // fetches them again.
        if (_earnings.value != null && !force) return
        _earningsError.value = null
        viewModelScope.launch {
            repo.earnings()
                .onSuccess { _earnings.value = it }
                .onFailure { _earningsError.value = friendlyMessage(it) }
        }
    }

}
