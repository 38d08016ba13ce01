package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicket(
    val id: String = "",
    val subject: String = "",
    val status: String? = null,
    val category: String? = null,
    val priority: String? = null,
    val created_at: String? = null,
    val description: String? = null,
    val replies: List<SupportReply>? = null,
)
