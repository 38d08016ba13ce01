/*
 * Holds two optional counts, each null when absent from decoded data.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverFilterCounts(
    val before_gender: Int? = null,
    val after_gender: Int? = null,
)
