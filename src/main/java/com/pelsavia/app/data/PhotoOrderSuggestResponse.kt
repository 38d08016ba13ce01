/*
 * Decoded reply with optional photo order suggestions and a tip.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input fall back to these defaults.
 */
@Serializable
data class PhotoOrderSuggestResponse(
    val suggested_order: List<PhotoOrderSuggestion>? = null,
    val overall_tip: String? = null,
    val source: String = ""
)
