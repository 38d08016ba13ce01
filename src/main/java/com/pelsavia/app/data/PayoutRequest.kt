/*
 * Serializable payout request: how many credits, by which method, to which destination.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PayoutRequest(
    val credits: Int,
    val method: String,
    val destination: String,
)
