/*
 * Fetches icebreaker suggestions for a peer and writes the outcome into three Compose states owned
 * by the caller.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelsavia.app.data.Icebreaker
import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.ui.AppViewModel

internal suspend fun loadIcebreakers(
    model: AppViewModel,
    peer: String,
    icebreakers: MutableState<List<Icebreaker>>,
    icebreakerError: MutableState<String?>,
    showIcebreakers: MutableState<Boolean>
) {
    // Either way the icebreaker panel is shown: on success the list is stored and any old error is
    // cleared, and on failure only the error text changes, so a previous list stays in place.
    model.icebreakers(peer)
        .onSuccess { icebreakers.value = it; icebreakerError.value = null; showIcebreakers.value = true }
        .onFailure { icebreakerError.value = it.friendlyMessage(); showIcebreakers.value = true }
}
