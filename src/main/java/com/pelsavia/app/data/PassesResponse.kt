package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/** Members this account passed on. */
@Serializable
data class PassesResponse(
    val passes: List<Card>? = null,
)
