/*
 * Holds a user profile as a serializable data class and scores how filled in it is. Both scoring
 * methods check the same eighteen text fields, with age turned into text, plus interests as a
 * nineteenth slot, so filled and missing always add up to nineteen.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * Serializable user profile. Every field is optional; a missing display name
 * defaults to an empty string.
 */
@Serializable
data class Profile(
    val id: String? = null,
    val user_id: String? = null,
    val display_name: String = "",
    val avatar_url: String? = null,
    val bio: String? = null,
    val age: Int? = null,
    val location: String? = null,
    val interests: List<String>? = null,
    val height: String? = null,
    val weight: String? = null,
    val smoking: String? = null,
    val diet: String? = null,
    val body_type: String? = null,
    val ethnicity: String? = null,
    val orientation: String? = null,
    val looking_for: String? = null,
    val education: String? = null,
    val job_title: String? = null,
    val eye_color: String? = null,
    val hair_color: String? = null,
    val alcohol: String? = null,
    val gender: String? = null,
    val is_verified: Boolean? = null,
    val is_premium: Boolean? = null,
    val tips_enabled: Boolean? = null,
    val distance_unit: String? = null,
    val weight_unit: String? = null,
    val onboarding_completed: Boolean? = null,
    val last_active_at: String? = null,
    val created_at: String? = null
) {
    /** Profile completeness 0–100. */
    fun completeness(): Int {
        val fields = listOf(
            display_name, bio, age?.toString(), location, gender,
            looking_for, height, weight, smoking, diet,
            body_type, ethnicity, orientation, education, job_title,
            eye_color, hair_color, alcohol
        )
        // Whitespace-only strings count as empty, as does the default blank display name.
        val filled = fields.count { !it.isNullOrBlank() }
        val interestBonus = if (!interests.isNullOrEmpty()) 1 else 0
        // Integer division truncates, so 9 filled fields plus interests give 1000 / 19 = 52; all
        // nineteen give 100 and none give 0.
        return ((filled + interestBonus) * 100) / (fields.size + 1)
    }

    /** Number of blank profile fields, counting empty interests as one more. */
    fun missingCount(): Int {
        // This list must match the one in completeness, or filled and missing would no longer add
        // up to nineteen.
        val fields = listOf(
            display_name, bio, age?.toString(), location, gender,
            looking_for, height, weight, smoking, diet,
            body_type, ethnicity, orientation, education, job_title,
            eye_color, hair_color, alcohol
        )
        val missing = fields.count { it.isNullOrBlank() }
        // A list that is present but empty counts as missing, the same as null.
        val interestMissing = if (interests.isNullOrEmpty()) 1 else 0
        return missing + interestMissing
    }
}
