/*
 * Unmatches the match, then runs onBack only once the suspending unmatch call has returned.
 */
package com.pelsavia.app.ui.screens

import com.pelsavia.app.ui.AppViewModel

internal suspend fun unmatchAndGoBack(model: AppViewModel, matchId: String, onBack: () -> Unit) {
    model.unmatch(matchId)
    onBack()
}
