package com.pelsavia.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Credits DTOs
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data class CreditPackage(
    val id:            String? = null,
    val name:          String? = null,
    val credits:       Int     = 0,
    val price_cents:   Int?    = null,
    val currency:      String? = null,
    val is_featured:   Boolean? = null,
)
