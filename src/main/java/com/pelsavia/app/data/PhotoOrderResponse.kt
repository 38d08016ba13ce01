/*
 * Optional photo list and avatar_url, both null when absent from decoded data.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoOrderResponse(
    val photos: List<Photo>? = null,
    val avatar_url: String? = null
)
