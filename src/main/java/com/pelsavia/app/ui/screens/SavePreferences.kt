/*
 * Saves preferences, clears showPrefs only on success, and hands the outcome to a callback.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.data.Preferences
import com.pelsavia.app.ui.AppViewModel

/** Saves the preferences; reports the error message, or null on success. */
internal suspend fun savePreferences(
    model: AppViewModel,
    updated: Preferences,
    onDone: (String?) -> Unit,
    showPrefs: MutableState<Boolean>,
) {
    val result = model.savePreferences(updated)
    result.onSuccess { showPrefs.value = false }
    // Runs on both outcomes, after showPrefs has been updated.
    onDone(result.exceptionOrNull()?.friendlyMessage())
}
