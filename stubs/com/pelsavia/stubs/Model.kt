/*
 * Stands in for the PelsaVia API (which can't be had here): the in-memory records the stand-in
 * server keeps — members, uploads, swipes, matches, messages, posts, events, tickets, payouts.
 */
package com.pelsavia.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject

/** Profile text fields a member can set, in the order the app's Profile declares them. */
val PROFILE_TEXT = listOf(
    "bio", "location", "height", "weight", "smoking", "diet", "body_type", "ethnicity", "orientation",
    "looking_for", "education", "job_title", "eye_color", "hair_color", "alcohol", "gender",
    "distance_unit", "weight_unit",
)

/** Uploaded bytes, served back without auth at [url]. */
class Upload(val id: String, val bytes: ByteArray, val mime: String, val ownerId: String?) {
    val url: String get() = "/uploads/$id.${extensionFor(mime)}"
}

class Member(
    val id: String,
    var email: String,
    var password: String,
    var displayName: String,
    var age: Int,
    val createdAt: Instant,
) {
    /** bio, location, gender … keyed by the names in [PROFILE_TEXT]; blank means unset. */
    val text = linkedMapOf<String, String>()
    var interests: List<String> = emptyList()
    /** Profile photos in display order; the first is the avatar. */
    val photos = mutableListOf<Upload>()
    var prefs: JsonObject = obj("min_age" to 18, "max_age" to 99)
    var credits = 0
    var premiumUntil: Instant? = null
    var verified = false
    var tipsEnabled = false
    var isAdmin = false
    /** Seed flag: this member likes every member who registers (so a newcomer can get a match). */
    var likesNewMembers = false
    var boostUntil: Instant? = null
    var lastActive: Instant = createdAt
    var verification: Verification? = null
    val earnings = mutableListOf<Earning>()
    val payouts = mutableListOf<Payout>()
    /** What credits were spent on (and gained from), newest last. */
    val creditLog = mutableListOf<JsonObject>()

    // Lifetime usage, shown on the credits page.
    var likesUsed = 0
    var superLikesUsed = 0
    var boostsUsed = 0

    // Today's allowance; [today] resets it when the UTC date changes.
    private var day: LocalDate = LocalDate.now(ZoneOffset.UTC)
    var likesToday = 0
    var superToday = 0
    var extraLikes = 0
    var extraSupers = 0

    fun today(): Member {
        val d = LocalDate.now(ZoneOffset.UTC)
        if (d != day) { day = d; likesToday = 0; superToday = 0; extraLikes = 0; extraSupers = 0 }
        return this
    }

    val premium: Boolean get() = premiumUntil?.isAfter(Clock.now()) == true
    val boosted: Boolean get() = boostUntil?.isAfter(Clock.now()) == true
    fun field(k: String): String? = text[k]?.takeIf { it.isNotBlank() }
    val gender: String? get() = field("gender")
    val avatarUrl: String? get() = photos.firstOrNull()?.url
}

class Swipe(val seq: Long, val from: String, val to: String, val action: String, val at: Instant) {
    val liked: Boolean get() = action != "pass"
}

class Match(val id: String, val a: String, val b: String, val createdAt: Instant) {
    /** When each side last read the chat (for unread counts). */
    val lastRead = mutableMapOf<String, String>()
    fun other(me: String) = if (me == a) b else a
    fun has(id: String) = id == a || id == b
}

class Message(
    val id: String,
    val matchId: String,
    val senderId: String,
    val content: String,
    val imageUrl: String?,
    val createdAt: String,
) {
    var readAt: String? = null
    /** emoji → the members who reacted with it. */
    val reactions = linkedMapOf<String, MutableSet<String>>()
}

class Comment(val id: String, val authorId: String, val content: String, val createdAt: String)

class Post(
    val id: String,
    val authorId: String,
    val content: String,
    val feeling: String?,
    val checkIn: String?,
    val media: List<Upload>,
    val createdAt: String,
) {
    val likes = linkedSetOf<String>()
    val reactions = linkedMapOf<String, MutableSet<String>>()
    val comments = mutableListOf<Comment>()
}

class Event(
    val id: String,
    val title: String,
    val description: String?,
    val startsAt: Instant,
    val endsAt: Instant?,
    val isOnline: Boolean,
    val city: String?,
    val venue: String?,
    val externalUrl: String?,
    val imageUrl: String?,
    /** "approved" (listed) or "pending" (submitted, waiting for review). */
    val status: String,
    val submittedBy: String?,
) {
    val going = linkedSetOf<String>()
}

class Reply(val id: String, val message: String, val isAdmin: Boolean, val createdAt: String)

class Ticket(
    val id: String,
    val ownerId: String,
    val subject: String,
    val category: String,
    val priority: String,
    val description: String,
    val createdAt: String,
) {
    var status = "open"
    val replies = mutableListOf<Reply>()
}

class Verification(val phrase: String, val bytes: Int, val mime: String, val createdAt: String) {
    var status = "pending"
    var rejectionReason: String? = null
    var reviewedAt: String? = null
}

class Earning(val credits: Int, val source: String, val payerId: String, val payerName: String, val createdAt: String)

class Payout(
    val id: String,
    val credits: Int,
    val cents: Int,
    val currency: String,
    val method: String,
    val destination: String,
    val createdAt: String,
) {
    var status = "pending"
}

class Report(val reporter: String, val target: String, val reason: String, val details: String?, val at: String)
