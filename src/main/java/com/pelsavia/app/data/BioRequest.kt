/*
 * Serializable payload; omitted fields decode to a null name, no interests and a balanced tone.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BioRequest(
    val display_name: String? = null,
    val interests: List<String> = emptyList(),
    val tone: String = "balanced"
)
