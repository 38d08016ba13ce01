/*
 * Serializable sign-up payload; property names such as display_name become the serialized keys.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val display_name: String,
    val age: Int,
    val gender: String
)
