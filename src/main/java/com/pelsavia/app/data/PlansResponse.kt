/*
 * Serializable holder of plans, premium, credits and boost state; absent keys decode as null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlansResponse(
    val plans: List<Plan>? = null,
    val premium: PremiumState? = null,
    val credits: Int? = null,
    val boost: BoostState? = null,
)
