/*
 * Carries a list of photo id strings as a kotlinx-serializable request body.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoOrderRequest(
    val ids: List<String>
)
