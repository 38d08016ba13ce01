/*
 * Serializable wrapper for one user id; decoding fails when user_id is missing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserIdRequest(
    val user_id: String
)
