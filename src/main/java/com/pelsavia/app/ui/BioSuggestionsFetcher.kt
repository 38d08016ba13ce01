/*
 * Binds a view model to a profile so a caller supplies only kind and signature style.
 */
package com.pelsavia.app.ui

import com.pelsavia.app.data.BioSuggestion
import com.pelsavia.app.data.Profile

/** Fetches bio suggestions for the given profile's display name. */
internal class BioSuggestionsFetcher(
    private val vm: AppViewModel,
    private val profile: Profile
) {
    suspend fun fetch(kind: String, signatureStyle: String): Result<List<BioSuggestion>> {
        // The Result is passed on unchanged, so any failure reaches the caller inside it.
        return vm.bioSuggestions(kind, signatureStyle, profile.display_name)
    }
}
