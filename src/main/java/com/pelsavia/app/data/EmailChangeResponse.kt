/*
 * Serializable reply; fields missing from the input decode as ok false and email null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailChangeResponse(
    val ok: Boolean = false,
    val email: String? = null
)
