/*
 * Decoded reply in which bios is null when absent and source is empty when absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BioResponse(
    val bios: List<BioSuggestion>? = null,
    val source: String = ""
)
