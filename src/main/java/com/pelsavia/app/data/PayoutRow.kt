package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/** One payout request, in credits. */
@Serializable
data class PayoutRow(
    val credits: Int = 0,
    val amount_cents: Int = 0,
    val currency: String? = null,
    val method: String? = null,
    val status: String? = null,
    val created_at: String? = null
)
