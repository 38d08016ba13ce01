/*
 * Holds a discovery profile card whose fields all have defaults, so a payload missing any key
 * still deserializes. Image lookup prefers resolved photos, falls back to the resolved avatar, and
 * firstImage picks the head of that list.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/** A profile card shown in discovery. */
@Serializable
data class Card(
    val user_id: String = "",
    val display_name: String = "",
    val age: Int? = null,
    val bio: String? = null,
    val location: String? = null,
    val distance_km: Double? = null,
    val is_verified: Boolean? = null,
    val is_premium: Boolean? = null,
    val interests: List<String>? = null,
    val photos: List<String>? = null,
    val avatar_url: String? = null,
    val height: String? = null,
    val smoking: String? = null,
    val drinking: String? = null,
    val job_title: String? = null,
    val education: String? = null,
    val gender: String? = null,
    val tips_enabled: Boolean? = null,
) {
    /** Resolved photo URLs, or the resolved avatar when no photo resolves. */
    fun images(): List<String> {
        // A null photo list counts as empty, and entries that Media.resolve maps to null are
        // dropped.
        val ph = (photos ?: emptyList()).mapNotNull { Media.resolve(it) }
        // The avatar is used only when no photo survives, and the result is empty if the avatar
        // doesn't resolve either.
        return if (ph.isNotEmpty()) ph else listOfNotNull(Media.resolve(avatar_url))
    }

    /**
     * Returns null when neither photos nor avatar resolve, and re-runs the whole lookup on every
     * call.
     */
    fun firstImage(): String? = images().firstOrNull()
}
