/*
 * Holds one plan record that kotlinx.serialization converts to and from JSON.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field defaults to null so absent keys still decode, and price stays a raw JsonElement that
 * accepts any JSON value.
 */
@Serializable
data class Plan(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val price: JsonElement? = null,
    val currency: String? = null,
    val interval: String? = null,
    val features: List<String>? = null,
)
