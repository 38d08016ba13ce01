/*
 * Report payload naming a user and a reason, with optional details defaulting to null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportRequest(
    val user_id: String,
    val reason: String,
    val details: String? = null
)
