/*
 * Serializable record of a verification request's status, rejection reason and timestamps, all as
 * strings; absent fields decode to null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VerificationRequestInfo(
    val status: String? = null,
    val rejection_reason: String? = null,
    val created_at: String? = null,
    val reviewed_at: String? = null
)
