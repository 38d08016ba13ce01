/*
 * Serializable record of one icebreaker's text and optional type, both defaulted when missing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Icebreaker(
    val text: String = "",
    val type: String? = null
)
