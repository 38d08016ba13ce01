/*
 * Binds a view model to a profile so a caller supplies only tone and interests.
 */
package com.pelsavia.app.ui

import com.pelsavia.app.data.BioSuggestion
import com.pelsavia.app.data.Profile

/** Fetches bio suggestions for the given profile's display name. */
internal class BioSuggestionsFetcher(
    private val vm: AppViewModel,
    private val profile: Profile
) {
    suspend fun fetch(tone: String, interests: String): Result<List<BioSuggestion>> {
        // The Result is passed on unchanged, so any failure reaches the caller inside it.
        return vm.bioSuggestions(tone, interests, profile.display_name)
    }
}
