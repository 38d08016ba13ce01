/*
 * Carries an earnings snapshot for kotlinx.serialization, and its defaults let missing keys decode
 * as zero, except min_credits 100, cents_per_credit 10, currency null and enabled 1.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys as written, since no SerialName renames them.
 */
@Serializable
data class EarningsSummary(
    val earned: Int = 0,
    val reserved: Int = 0,
    val pending: Int = 0,
    val paid: Int = 0,
    val paid_cents: Int = 0,
    val balance: Int = 0,
    val available: Int = 0,
    val available_cents: Int = 0,
    val min_credits: Int = 100,
    val cents_per_credit: Int = 10,
    val currency: String? = null,
    val enabled: Int = 1,
)
