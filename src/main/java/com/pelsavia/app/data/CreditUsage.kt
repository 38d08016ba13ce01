/*
 * Serializable usage counts for likes, super likes and boosts, each zero when absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable data class CreditUsage(
    val likes_used: Int = 0,
    val super_likes_used: Int = 0,
    val boosts_used: Int = 0,
)
