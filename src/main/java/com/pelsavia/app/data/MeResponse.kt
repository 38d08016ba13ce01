package com.pelsavia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

@Serializable
data class MeResponse(
    val user: User? = null,
    val profile: Profile? = null,
    val photos: List<Photo>? = null,
    val preferences: Preferences? = null,
    // Credits may arrive as a bare number or as an object with a "balance"
    // field; read them as an Int via [creditsBalance].
    val credits: JsonElement? = null,
    val daily: Daily? = null,
) {
    /**
     * Extracts the credit balance from [credits]. Returns null when it is
     * absent or not an integer.
     */
    fun creditsBalance(): Int? {
        val el = credits ?: return null
        if (el is JsonPrimitive) return el.intOrNull
        if (el is JsonObject) {
            val amt = el["balance"] as? JsonPrimitive
            if (amt != null) return amt.intOrNull
        }
        return null
    }
}
