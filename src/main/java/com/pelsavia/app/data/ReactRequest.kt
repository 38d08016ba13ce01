/*
 * Holds a single emoji string; kotlinx serializes it under key emoji.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReactRequest(val emoji: String)
