package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/** Partial profile update payload; fields left at their null default are skipped unless the format encodes defaults. */
@Serializable
data class ProfilePatch(
    val display_name: String? = null,
    val bio: String? = null,
    val age: Int? = null,
    val location: String? = null,
    val gender: String? = null,
    val looking_for: String? = null,
    val interests: List<String>? = null,
    val height: String? = null,
    val weight: String? = null,
    val smoking: String? = null,
    val diet: String? = null,
    val body_type: String? = null,
    val ethnicity: String? = null,
    val orientation: String? = null,
    val education: String? = null,
    val job_title: String? = null,
    val eye_color: String? = null,
    val hair_color: String? = null,
    val alcohol: String? = null,
    val distance_unit: String? = null,
    val weight_unit: String? = null,
    val tips_enabled: Boolean? = null,
)
