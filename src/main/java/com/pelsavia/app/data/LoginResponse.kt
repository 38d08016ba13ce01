/*
 * Decoded login reply; defaults let absent keys decode, leaving the token empty.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String = "",
    val expires_at: String? = null,
    val user: User? = null
)
