package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val content: String,
    val image_url: String? = null,
)
