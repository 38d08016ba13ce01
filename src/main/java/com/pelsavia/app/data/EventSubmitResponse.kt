/*
 * Serializable reply to an event submission; both fields default to null when absent from the
 * input.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventSubmitResponse(
    val status: String? = null,
    val message: String? = null
)
