/*
 * Serializable update description; every field has a default, so missing JSON keys still decode.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apk_url: String = "",
    val notes: String? = null,
)
