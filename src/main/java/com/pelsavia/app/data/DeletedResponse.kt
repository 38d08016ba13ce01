package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeletedResponse(
    val deleted: Boolean = false,
)
