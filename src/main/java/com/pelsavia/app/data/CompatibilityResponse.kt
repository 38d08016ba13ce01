/*
 * Serializable response mapping string keys to CompatibilityScore values; the map is null when
 * absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CompatibilityResponse(
    val scores: Map<String, CompatibilityScore>? = null
)
