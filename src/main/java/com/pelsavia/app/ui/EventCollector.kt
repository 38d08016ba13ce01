/*
 * Turns each app event into a snackbar message; emit suspends until that snackbar is done, so
 * events collected from one flow show one at a time.
 */
package com.pelsavia.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Render one-shot app events (match pop, notices) into the snackbar. */
class EventCollector(private val snackbar: SnackbarHostState) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Matched builds its text from the name, while Notice shows its text unchanged.
        when (value) {
            is AppEvent.Matched -> snackbar.showSnackbar("It's a match with ${value.name} 💜")
            is AppEvent.Notice -> snackbar.showSnackbar(value.text)
        }
    }
}
