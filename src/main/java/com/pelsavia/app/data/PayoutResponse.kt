/*
 * Serializable payout result where every field has a default, so JSON lacking any key still
 * decodes instead of failing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PayoutResponse(
    val payout_id: String? = null,
    val credits: Int = 0,
    val amount_cents: Int = 0,
    val currency: String? = null,
    val message: String? = null,
)
