/*
 * Serializable boost reply whose fields are all nullable and default to null when absent.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BoostResponse(
    val active_until: String? = null,
    val credits: Int? = null,
    val already_active: Boolean? = null,
)
