package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/** Plain acknowledgement from the API. */
@Serializable
data class OkResponse(
    val ok: Boolean = false,
    val message: String? = null,
)
