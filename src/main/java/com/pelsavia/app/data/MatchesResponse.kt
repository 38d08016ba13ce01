/*
 * Wraps a deserialized list of match summaries.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * A missing matches key gives null, not an empty list.
 */
@Serializable
data class MatchesResponse(
    val matches: List<MatchSummary>? = null,
)
