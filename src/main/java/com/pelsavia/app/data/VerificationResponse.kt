/*
 * Decodes a verification reply that may nest a VerificationRequestInfo; a missing is_verified
 * becomes false, and absent phrases, request, status or message become null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VerificationResponse(
    val is_verified: Boolean = false,
    val phrases: List<String>? = null,
    val request: VerificationRequestInfo? = null,
    val status: String? = null,
    val message: String? = null
)
