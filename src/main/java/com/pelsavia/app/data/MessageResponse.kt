/*
 * Serializable wrapper for one optional Message, which decodes to null when missing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(
    val message: Message? = null,
)
