/*
 * Serializable request body whose only field is a required list of user id strings.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CompatibilityRequest(
    val user_ids: List<String>
)
