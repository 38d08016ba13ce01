/*
 * Wraps a serializable comment list; a missing key decodes to null, not an empty list.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentsResponse(val comments: List<FeedComment>? = null)
