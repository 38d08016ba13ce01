/*
 * Stands in for the PelsaVia API (which can't be had here): the shape of stubs/seed.json — the
 * stand-in's settings (likes per day, costs, packages, plans, phrases …) and its seed members,
 * posts and events — and how they become the starting state.
 */
package com.pelsavia.stubs

import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
class Seed(
    val app_version: SeedVersion,
    val welcome_credits: Int = 100,
    val daily_likes: Int = 10,
    val premium_daily_likes: Int = 50,
    val daily_super_likes: Int = 1,
    val premium_daily_super_likes: Int = 5,
    val boost_minutes: Long = 30,
    val costs: Map<String, Int> = emptyMap(),
    val credit_packages: List<JsonObject> = emptyList(),
    val plans: List<JsonObject> = emptyList(),
    val report_reasons: List<JsonObject> = emptyList(),
    val verification_phrases: List<String> = emptyList(),
    val support_categories: List<String> = emptyList(),
    val support_priorities: List<String> = emptyList(),
    val payouts: SeedPayouts = SeedPayouts(),
    /** City name → [latitude, longitude], for distances between members. */
    val cities: Map<String, List<Double>> = emptyMap(),
    val members: List<SeedMember> = emptyList(),
    val posts: List<SeedPost> = emptyList(),
    val events: List<SeedEvent> = emptyList(),
) {
    companion object {
        fun load(file: File): Seed = Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), file.readText())
    }
}

@Serializable
class SeedVersion(val versionCode: Int, val versionName: String, val apk_url: String = "", val notes: String? = null)

@Serializable
class SeedPayouts(
    val min_credits: Int = 100,
    val cents_per_credit: Int = 10,
    val currency: String = "usd",
    val methods: List<String> = listOf("paypal", "bank"),
)

@Serializable
class SeedMember(
    val key: String,
    val email: String,
    val password: String,
    val display_name: String,
    val age: Int,
    /** Profile text fields (gender, bio, location, job_title …). */
    val profile: Map<String, String> = emptyMap(),
    val interests: List<String> = emptyList(),
    /** One generated photo per colour. */
    val photo_colors: List<String> = emptyList(),
    val preferences: JsonObject? = null,
    val credits: Int = 0,
    val verified: Boolean = false,
    val premium: Boolean = false,
    val tips_enabled: Boolean = false,
    val is_admin: Boolean = false,
    val likes_new_members: Boolean = false,
    /** Keys of seed members this one has liked. */
    val likes: List<String> = emptyList(),
    val days_since_joined: Long = 30,
)

@Serializable
class SeedComment(val author: String, val content: String)

@Serializable
class SeedPost(
    val author: String,
    val content: String,
    val feeling: String? = null,
    val check_in: String? = null,
    val hours_ago: Long = 1,
    val photo_color: String? = null,
    val likes: List<String> = emptyList(),
    /** emoji → keys of the members who reacted with it. */
    val reactions: Map<String, List<String>> = emptyMap(),
    val comments: List<SeedComment> = emptyList(),
)

@Serializable
class SeedEvent(
    val title: String,
    val description: String? = null,
    /** Starts this many days after the server starts, at [hour] UTC. */
    val in_days: Long,
    val hour: Int = 19,
    val hours: Long = 3,
    val is_online: Boolean = false,
    val city: String? = null,
    val venue: String? = null,
    val external_url: String? = null,
    val image_color: String? = null,
    val going: List<String> = emptyList(),
)

/** Fills a fresh [State] with the seed's members, likes, posts and events. */
fun State.plant(seed: Seed) {
    val byKey = mutableMapOf<String, Member>()
    val now = Clock.now()
    for (s in seed.members) {
        val m = Member(nextId("u"), s.email.lowercase(), s.password, s.display_name, s.age, now.minus(Duration.ofDays(s.days_since_joined)))
        s.profile.forEach { (k, v) -> if (k in PROFILE_TEXT) m.text[k] = v }
        m.interests = s.interests
        s.photo_colors.forEach { m.photos += store(gradientPng(it), "image/png", m.id) }
        s.preferences?.let { m.prefs = it }
        m.credits = s.credits
        m.verified = s.verified
        if (s.premium) m.premiumUntil = now.plus(Duration.ofDays(30))
        m.tipsEnabled = s.tips_enabled
        m.isAdmin = s.is_admin
        m.likesNewMembers = s.likes_new_members
        m.lastActive = now.minus(Duration.ofMinutes(members.size * 17L))
        members[m.id] = m
        byKey[s.key] = m
    }
    fun member(key: String) = byKey[key] ?: error("seed.json names an unknown member key '$key'")
    for (s in seed.members) for (k in s.likes) recordSwipe(member(s.key), member(k), "like", counted = false)
    // Mutual seed likes are matches already, as they would be on the real service.
    for (s in seed.members) for (k in s.likes) {
        val a = member(s.key); val b = member(k)
        if (swipes[b.id to a.id]?.liked == true && matchBetween(a, b) == null) newMatch(a, b)
    }
    for (s in seed.posts.sortedByDescending { it.hours_ago }) {
        val at = now.minus(Duration.ofHours(s.hours_ago))
        val media = listOfNotNull(s.photo_color?.let { store(gradientPng(it, 160, 120), "image/png", member(s.author).id) })
        val p = Post(nextId("post"), member(s.author).id, s.content, s.feeling, s.check_in, media, iso(at))
        s.likes.forEach { p.likes += member(it).id }
        s.reactions.forEach { (emoji, keys) -> p.reactions[emoji] = keys.map { member(it).id }.toMutableSet() }
        s.comments.forEachIndexed { i, c ->
            p.comments += Comment(nextId("c"), member(c.author).id, c.content, iso(at.plus(Duration.ofMinutes(5L + i * 7))))
        }
        posts += p
    }
    val today = LocalDate.now(ZoneOffset.UTC)
    for (s in seed.events) {
        val start = today.plusDays(s.in_days).atTime(LocalTime.of(s.hour, 0)).toInstant(ZoneOffset.UTC)
        val image = s.image_color?.let { store(gradientPng(it, 160, 90), "image/png", null).url }
        val e = Event(
            nextId("ev"), s.title, s.description, start, start.plus(Duration.ofHours(s.hours)), s.is_online,
            s.city, s.venue, s.external_url, image, "approved", null,
        )
        s.going.forEach { e.going += member(it).id }
        events += e
    }
}
