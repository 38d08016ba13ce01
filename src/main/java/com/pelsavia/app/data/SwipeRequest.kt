/*
 * Serializable swipe body pairing a target_id with an action string; both fields are required.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SwipeRequest(
    val target_id: String,
    val action: String,
)
