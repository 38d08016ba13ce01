/*
 * Serializable media item where a missing id or url decodes as empty, and a missing type or
 * premium_locked as null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostMedia(
    val id: String = "",
    val url: String = "",
    val type: String? = null,
    val premium_locked: Boolean? = null
)
