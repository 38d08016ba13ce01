package com.pelsavia.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Compatibility DTOs
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data class CompatibilityScore(
    val score:            Int        = 0,
    val reason:           String?    = null,
    val shared_interests: List<String>? = null,
)
