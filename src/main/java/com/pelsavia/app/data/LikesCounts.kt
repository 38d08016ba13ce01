/*
 * Serializable tally of received, pending and sent likes, each defaulting to zero.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LikesCounts(
    val received: Int = 0,
    val pending: Int = 0,
    val sent: Int = 0
)
