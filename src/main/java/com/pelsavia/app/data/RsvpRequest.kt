/*
 * Serializable request body stating whether the user is going.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RsvpRequest(
    val going: Boolean
)
