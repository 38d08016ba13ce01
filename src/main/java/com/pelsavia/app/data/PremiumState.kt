/*
 * Holds a premium flag and an expiry string, each null when its field is absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PremiumState(
    val is_premium: Boolean? = null,
    val expires_at: String? = null
)
