/*
 * Holds the account, credit and support-ticket state as flows and runs each user action as a
 * coroutine in viewModelScope that calls Repo and handles its Result. On success it updates the
 * cached flows, may post a notice on the event flow and starts follow-up reloads. On failure it
 * passes a friendly message to the caller's onDone; on success onDone gets null. The ticket list
 * moves through the Feed states Loading, Loaded, Empty and Failed.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.CreditsResponse
import com.pelsavia.app.data.MeResponse
import com.pelsavia.app.data.ProfilePatch
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.SupportTicket
import com.pelsavia.app.data.TicketCreateRequest
import com.pelsavia.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(private val repo: Repo) : ViewModel() {

    private val _me = MutableStateFlow<MeResponse?>(null)
    private val _events = MutableSharedFlow<AppEvent>()
    private val _credits = MutableStateFlow<CreditsResponse?>(null)
    /**
     * Starts as Empty, not Loaded, so the first loadTickets call always shows Loading.
     */
    private val _tickets = MutableStateFlow<Feed<SupportTicket>>(Feed.Empty)

    val tickets: StateFlow<Feed<SupportTicket>> = _tickets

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
            repo.patchMe(ProfilePatch(tipsEnabled = enabled))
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
}
