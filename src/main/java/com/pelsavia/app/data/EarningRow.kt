/*
 * Holds a serializable earning record; missing credits decode as zero and other missing keys as
 * null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EarningRow(
    val credits: Int = 0,
    val source: String? = null,
    val payer_name: String? = null,
    val created_at: String? = null
)
