/*
 * Serializable payload pairing a new email with a password; both fields are required.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailChangeRequest(
    val email: String,
    val password: String
)
