/*
 * Wraps one emoji string as a kotlinx-serializable request body.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReactMessageRequest(val emoji: String)
