/*
 * Serializable user record; every field has a default, so any may be omitted.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String = "",
    val email: String? = null,
    val display_name: String? = null,
    val is_admin: Boolean? = null
)
