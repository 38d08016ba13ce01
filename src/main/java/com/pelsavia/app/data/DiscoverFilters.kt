/*
 * Groups optional filter lists, a field map, nested counts and an error string into one
 * serializable record.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts missing keys.
 */
@Serializable
data class DiscoverFilters(
    val genders: List<String>? = null,
    val applied: Boolean? = null,
    val fields: Map<String, List<String>>? = null,
    val counts: DiscoverFilterCounts? = null,
    val error: String? = null,
)
