/*
 * Serializable tip payload whose snake_case property names become the encoded keys unchanged.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TipRequest(
    val recipient_user_id: String,
    val amount: Int
)
