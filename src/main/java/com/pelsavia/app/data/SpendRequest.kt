package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpendRequest(
    val item: String,
)
