/*
 * Deserialized list of Photo entries plus an optional integer max; missing fields become null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotosResponse(val photos: List<Photo>? = null, val max: Int? = null)
