/*
 * One suggested photo with its position and reason; missing keys take defaults.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoOrderSuggestion(
    val photo_id: String = "",
    val index: Int = 0,
    val reason: String = ""
)
