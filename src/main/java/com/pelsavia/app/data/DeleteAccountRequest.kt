package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(
    val password: String,
)
