/*
 * Decoded tip result where every field has a default, so absent keys fall back instead of failing
 * decoding.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TipResponse(
    val balance: Int? = null,
    val amount: Int = 0,
    val recipient_user_id: String? = null,
    val message: String? = null
)
