package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * Health check response.
 */
@Serializable
data class HealthResponse(
    val ok: Boolean = false,
    val php: String? = null,
    val db: Boolean = false,
    val api_version: String? = null,
)
