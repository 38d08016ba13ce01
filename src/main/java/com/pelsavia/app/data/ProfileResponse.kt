/*
 * Wraps an optional Profile for serialization, and a missing profile key leaves it null.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val profile: Profile? = null
)
