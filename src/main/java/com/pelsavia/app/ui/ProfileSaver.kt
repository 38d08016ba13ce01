/*
 * Runs one suspending profile save and turns its Result into page state and a callback.
 */
package com.pelsavia.app.ui

import androidx.compose.runtime.MutableState
import com.pelsavia.app.data.ProfilePatch
import com.pelsavia.app.data.friendlyMessage

/** Saves the patch, closes the open page on success, and hands the friendly error (or null) to `onDone` either way. */
internal class ProfileSaver(
    private val vm: AppViewModel,
    private val patch: ProfilePatch,
    private val onDone: (String?) -> Unit,
    private val pageState: MutableState<Page?>
) {
    suspend fun run() {
        // onDone runs after onSuccess, so on success the page is already closed when it gets null;
        // on failure the page stays open.
        vm.saveProfile(patch).onSuccess { pageState.value = null }.also { onDone(it.exceptionOrNull()?.friendlyMessage()) }
    }
}
