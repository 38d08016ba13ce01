/*
 * Serializable earnings record; every field defaults to null, so input with missing keys still
 * decodes.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EarningsResponse(
  val summary: EarningsSummary? = null,
  val earnings: List<EarningRow>? = null,
  val payouts: List<PayoutRow>? = null,
  val methods: List<String>? = null,
  val message: String? = null,
)
