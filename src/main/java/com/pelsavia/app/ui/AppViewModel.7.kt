/*
 * Holds app-wide screen state in state flows filled from one shared repository: per-person
 * compatibility scores, report reasons, update availability and notices, and a diagnostics dump
 * with its loading and error flags. Each loader checks its cached value or flag first, then
 * launches in the view model scope and writes the result back to its flow. One-off messages go out
 * as events on a shared flow.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.AppUpdateInfo
import com.pelsavia.app.data.CompatibilityScore
import com.pelsavia.app.data.Icebreaker
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.ReportReason
import com.pelsavia.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// ------------------------------- view model ------------------------------

class AppViewModel : ViewModel() {
    val repo = Repo()
    /**
     * tryEmit does not suspend while at most 8 events are waiting for slow collectors; past that
     * it returns false and the notice is dropped.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 8)

    private val _diagnostics = MutableStateFlow<String?>(null)
    private val _diagnosticsLoading = MutableStateFlow(false)
    private val _diagnosticsError = MutableStateFlow<String?>(null)

    private val _availableUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    private val _updateNotice = MutableStateFlow<String?>(null)
    /**
     * Set before the request starts, so a second call made while a check is still running also
     * returns early.
     */
    private var updateChecked = false

    private val _reportReasons = MutableStateFlow<List<ReportReason>>(emptyList())

    private val _compatibility = MutableStateFlow<Map<String, CompatibilityScore>>(emptyMap())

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
    suspend fun icebreakers(userId: String): kotlin.Result<List<Icebreaker>> =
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
            repo.appUpdate("https://updates.example/app-version.json")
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
}
