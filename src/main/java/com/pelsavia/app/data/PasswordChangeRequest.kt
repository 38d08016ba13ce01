package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangeRequest(
    val current_password: String,
    val new_password: String,
)
