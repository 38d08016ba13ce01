/*
 * Holds one report reason's code and label; missing fields decode as empty.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportReason(
    val code: String = "",
    val label: String = ""
)
