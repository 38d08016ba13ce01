/*
 * Wraps an optional Preferences payload for serialization, and a missing key decodes as null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesResponse(
    val preferences: Preferences? = null
)
