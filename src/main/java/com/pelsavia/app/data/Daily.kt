package com.pelsavia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Today's allowance from the me reply. */
@Serializable
data class Daily(
    @SerialName("likes_remaining") val likesRemaining: Int? = null,
)
