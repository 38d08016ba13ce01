/*
 * Decodes a spend result; defaults let absent JSON keys still deserialize.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpendResponse(
    val balance: Int = 0,
    val cost: Int = 0,
    val item: String? = null,
    val unlimited: Boolean? = null,
    val message: String? = null
)
