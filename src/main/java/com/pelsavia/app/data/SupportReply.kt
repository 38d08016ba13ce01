/*
 * Decodes one support reply; is_admin defaults false, created_at may be absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportReply(
    val id: String = "",
    val message: String = "",
    val is_admin: Boolean = false,
    val created_at: String? = null
)
