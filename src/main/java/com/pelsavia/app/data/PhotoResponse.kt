/*
 * Deserialized wrapper for one optional Photo; an absent field becomes null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoResponse(val photo: Photo? = null)
