/*
 * Serializable boost status with two nullable fields; snake_case property names serve as
 * serialized keys.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BoostState(
    val active: Boolean? = null,
    val active_until: String? = null,
)
