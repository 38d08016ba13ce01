/*
 * Serializable payload describing an event to submit; only title and starts_at have no defaults
 * and must be given.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventSubmitRequest(
    val title: String,
    val description: String? = null,
    val starts_at: String,
    val is_online: Boolean = false,
    val city: String? = null,
    val venue: String? = null,
    val external_url: String? = null
)
