/*
 * Serializable credit summary whose fields all have defaults, so missing keys decode without
 * error.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable data class CreditsResponse(
    val balance: Int = 0,
    val costs: Map<String, JsonElement>? = null,
    val packages: List<CreditPackage>? = null,
    val usage: CreditUsage? = null,
)
