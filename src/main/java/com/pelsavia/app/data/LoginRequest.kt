/*
 * Serializable data class holding a non-null email and password pair.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails if either field is missing.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
