/*
 * Serializable request body carrying only the text of a new comment.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AddCommentRequest(val content: String)
