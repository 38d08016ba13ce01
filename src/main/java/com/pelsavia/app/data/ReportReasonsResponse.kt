/*
 * Wraps a list of report reasons, left null when the field is absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportReasonsResponse(
    val reasons: List<ReportReason>? = null
)
