package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/** A profile photo. */
@Serializable
data class Photo(
    val id: String = "",
    val url: String = "",
    val order: Int = 0
)
