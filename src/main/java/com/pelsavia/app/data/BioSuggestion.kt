/*
 * Serializable suggestion pairing a text with a style; absent fields decode to their defaults.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BioSuggestion(
    val text: String = "",
    val style: String = "",
)
