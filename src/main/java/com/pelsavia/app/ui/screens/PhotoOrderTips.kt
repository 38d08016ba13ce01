/*
 * Loads photo-order suggestions into Compose state, storing either the response or a friendly
 * error message.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.data.PhotoOrderSuggestResponse
import com.pelsavia.app.ui.AppViewModel

/** Fetches photo order tips and clears the busy flag afterwards. */
internal suspend fun photoOrderTips(
    model: AppViewModel,
    tips: MutableState<PhotoOrderSuggestResponse?>,
    tipsError: MutableState<String?>,
    tipsBusy: MutableState<Boolean>,
) {
    model.photoOrderTips()
        .onSuccess { tips.value = it }
        .onFailure { tipsError.value = it.friendlyMessage() }
    // Reached after success and failure alike, so the busy flag clears either way.
    tipsBusy.value = false
}
