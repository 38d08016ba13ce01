package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/** Фото профіля. */
@Serializable
data class Photo(
    val id: String = "",
    val url: String = "",
    val order: Int = 0
)
