/*
 * Serializable undo reply; both fields decode as null when missing.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UndoResponse(
    val message: String? = null,
    val restored_user_id: String? = null
)
