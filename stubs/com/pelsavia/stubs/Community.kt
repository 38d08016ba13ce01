/*
 * Stands in for the PelsaVia API (which can't be had here): the community side of the stand-in
 * server — feed posts with media, likes, emoji reactions and comments; events with RSVPs and
 * submissions; verification requests; support tickets and replies.
 */
package com.pelsavia.stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject

// --- feed ----------------------------------------------------------------------------------------

private fun State.commentJson(c: Comment) = members[c.authorId].let { a ->
    obj(
        "id" to c.id, "user_id" to c.authorId, "author_name" to a?.displayName, "author_avatar" to a?.avatarUrl,
        "content" to c.content, "created_at" to c.createdAt,
    )
}

private fun reactionCounts(p: Post) = p.reactions.filterValues { it.isNotEmpty() }.mapValues { it.value.size }

fun State.postJson(p: Post, viewer: Member): JsonObject {
    val a = members[p.authorId]
    return obj(
        "id" to p.id, "user_id" to p.authorId, "author_name" to a?.displayName, "author_avatar" to a?.avatarUrl,
        "author_verified" to a?.verified, "author_tips" to a?.tipsEnabled, "content" to p.content,
        "feeling" to p.feeling, "check_in_location" to p.checkIn, "is_live" to false,
        "media" to p.media.map {
            obj("id" to it.id, "url" to it.url, "type" to if (it.mime.startsWith("video/")) "video" else "image", "premium_locked" to false)
        },
        "reactions" to reactionCounts(p),
        "my_reactions" to p.reactions.filterValues { viewer.id in it }.keys.toList(),
        "likes_count" to p.likes.size, "comments_count" to p.comments.size, "user_liked" to (viewer.id in p.likes),
        "recent_comments" to p.comments.takeLast(3).map { commentJson(it) },
        "created_at" to p.createdAt,
    )
}

private fun State.visiblePost(m: Member, id: String): Post {
    val p = posts.firstOrNull { it.id == id }
    val author = p?.let { members[it.authorId] }
    if (p == null || author == null || (author.id != m.id && !visible(m, author))) {
        fail(404, "post_not_found", "That post no longer exists.")
    }
    return p
}

fun State.feed(m: Member, limit: Int?, author: String?): JsonObject {
    val shown = posts.filter { p ->
        val a = members[p.authorId]
        a != null && (a.id == m.id || visible(m, a)) && (author.isNullOrBlank() || p.authorId == author)
    }.sortedByDescending { it.createdAt }
    return obj("posts" to shown.take((limit ?: 30).coerceIn(1, 100)).map { postJson(it, m) }, "disabled" to false)
}

fun State.createPost(m: Member, parts: Map<String, Part>): JsonObject {
    val content = parts["content"]?.text?.trim().orEmpty()
    val media = parts["media"]?.takeIf { it.bytes.isNotEmpty() }
    if (content.isEmpty() && media == null) fail(422, "empty_post", "Write something or attach a photo.")
    if (content.length > 2000) fail(422, "too_long", "Posts can be at most 2000 characters.")
    val upload = media?.let {
        val mime = it.contentType ?: "application/octet-stream"
        if (!mime.startsWith("image/") && !mime.startsWith("video/")) fail(415, "unsupported_media", "Attach a photo or a video.")
        if (it.bytes.size > 15 * 1024 * 1024) fail(413, "too_large", "That file is larger than 15 MB.")
        store(it.bytes, mime, m.id)
    }
    val p = Post(nextId("post"), m.id, content, null, null, listOfNotNull(upload), iso(Clock.stamp()))
    posts += p
    return obj("post_id" to p.id, "attachments" to p.media.size, "post" to postJson(p, m))
}

fun State.deletePost(m: Member, id: String): JsonObject {
    val p = visiblePost(m, id)
    if (p.authorId != m.id && !m.isAdmin) fail(403, "not_your_post", "You can only delete your own posts.")
    posts -= p
    p.media.forEach { uploads.remove(it.id) }
    return obj("ok" to true)
}

fun State.togglePostLike(m: Member, id: String): JsonObject {
    val p = visiblePost(m, id)
    if (!p.likes.remove(m.id)) p.likes += m.id
    return obj("user_liked" to (m.id in p.likes), "likes_count" to p.likes.size)
}

fun State.reactToPost(m: Member, id: String, b: Body): JsonObject {
    val p = visiblePost(m, id)
    val emoji = b.text("emoji", "An emoji")
    if (emoji.length > 16) fail(422, "invalid_emoji", "React with a single emoji.")
    val who = p.reactions.getOrPut(emoji) { linkedSetOf() }
    val active = if (m.id in who) { who.remove(m.id); false } else { who.add(m.id); true }
    if (who.isEmpty()) p.reactions.remove(emoji)
    return obj("active" to active, "emoji" to emoji, "reactions" to reactionCounts(p))
}

fun State.comments(m: Member, id: String) = obj("comments" to visiblePost(m, id).comments.map { commentJson(it) })

fun State.addComment(m: Member, id: String, b: Body): JsonObject {
    val p = visiblePost(m, id)
    val content = b.text("content", "A comment")
    if (content.length > 1000) fail(422, "too_long", "Comments can be at most 1000 characters.")
    val c = Comment(nextId("c"), m.id, content, iso(Clock.stamp()))
    p.comments += c
    return obj("comment" to commentJson(c), "comments_count" to p.comments.size)
}

// --- events --------------------------------------------------------------------------------------

private fun eventJson(e: Event, viewer: Member) = obj(
    "id" to e.id, "title" to e.title, "description" to e.description, "starts_at" to iso(e.startsAt),
    "ends_at" to e.endsAt?.let(::iso), "is_online" to e.isOnline, "city" to e.city, "venue" to e.venue,
    "external_url" to e.externalUrl, "image_url" to e.imageUrl, "going_count" to e.going.size,
    "im_going" to (viewer.id in e.going),
)

fun State.events(m: Member, mode: String?, city: String?): JsonObject {
    val now = Clock.now()
    val upcoming = events.filter { it.status == "approved" && (it.endsAt ?: it.startsAt.plus(Duration.ofHours(3))).isAfter(now) }
    val home = cityOf(m)
    val byMode = when (mode?.lowercase() ?: "all") {
        "all" -> upcoming
        "online" -> upcoming.filter { it.isOnline }
        "in-person", "in_person", "offline" -> upcoming.filter { !it.isOnline }
        // Online events plus those in the member's own city (all of them while no city is set).
        "nearby" -> upcoming.filter { home == null || it.isOnline || it.city.equals(home, ignoreCase = true) }
        else -> fail(422, "invalid_mode", "Events can be shown as all, nearby, in-person or online.")
    }
    // A city narrows the in-person events; online ones can be joined from anywhere.
    val c = city?.trim().orEmpty()
    val shown = if (c.isEmpty()) byMode else byMode.filter { it.isOnline || it.city?.contains(c, ignoreCase = true) == true }
    return obj("events" to shown.sortedBy { it.startsAt }.map { eventJson(it, m) })
}

fun State.rsvp(m: Member, id: String, b: Body): JsonObject {
    val going = b.bool("going") ?: fail(422, "missing_field", "Say whether you are going.")
    val e = events.firstOrNull { it.id == id && it.status == "approved" } ?: fail(404, "event_not_found", "That event no longer exists.")
    if (going) e.going += m.id else e.going -= m.id
    return obj(
        "going" to going, "count" to e.going.size,
        "message" to if (going) "You're going to ${e.title}." else "Your RSVP for ${e.title} is cancelled.",
    )
}

/** Accepts 2026-05-01T19:00:00Z, with an offset, or a local date-time / date taken as UTC. */
private fun parseTime(s: String): Instant? =
    runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()

fun State.submitEvent(m: Member, b: Body): JsonObject {
    val title = b.text("title", "A title")
    if (title.length > 120) fail(422, "too_long", "Keep the title under 120 characters.")
    val starts = parseTime(b.text("starts_at", "A start time"))
        ?: fail(422, "invalid_date", "Give the start as a date and time, like 2026-05-01T19:00.")
    if (starts.isBefore(Clock.now())) fail(422, "in_past", "The event must start in the future.")
    val online = b.bool("is_online") ?: false
    val city = b.str("city")?.trim()?.takeIf { it.isNotEmpty() }
    if (!online && city == null) fail(422, "missing_field", "Add the city of an in-person event.")
    val url = b.str("external_url")?.trim()?.takeIf { it.isNotEmpty() }
    if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) fail(422, "invalid_url", "The link must start with http:// or https://.")
    val e = Event(
        nextId("ev"), title, b.str("description")?.trim()?.takeIf { it.isNotEmpty() }, starts, null, online, city,
        b.str("venue")?.trim()?.takeIf { it.isNotEmpty() }, url, null, "pending", m.id,
    )
    events += e
    return obj(
        "status" to "pending_review", "id" to e.id,
        "message" to "Thanks! \"$title\" is with our team and will be listed once it is approved.",
    )
}

// --- verification --------------------------------------------------------------------------------

fun State.verification(m: Member, message: String? = null): JsonObject {
    val v = m.verification
    return obj(
        "is_verified" to m.verified,
        "phrases" to seed.verification_phrases,
        "request" to v?.let {
            obj("status" to it.status, "rejection_reason" to it.rejectionReason, "created_at" to it.createdAt, "reviewed_at" to it.reviewedAt)
        },
        "status" to if (m.verified) "verified" else v?.status ?: "none",
        "message" to message,
    )
}

fun State.submitVerification(m: Member, parts: Map<String, Part>): JsonObject {
    if (m.verified) fail(409, "already_verified", "Your profile is already verified.")
    if (m.verification?.status == "pending") fail(409, "already_pending", "Your last clip is still being reviewed.")
    val phrase = parts["phrase"]?.text?.trim().orEmpty()
    if (phrase.isEmpty()) fail(422, "missing_field", "Pick the phrase you said.")
    if (seed.verification_phrases.none { it.equals(phrase, ignoreCase = true) }) {
        fail(422, "unknown_phrase", "Say one of the phrases shown in the app.")
    }
    val clip = parts["video"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(422, "missing_file", "Pick a clip or a photo to send.")
    val mime = clip.contentType ?: "application/octet-stream"
    if (!mime.startsWith("video/") && !mime.startsWith("image/")) fail(415, "unsupported_media", "Send a video clip or a photo.")
    if (clip.bytes.size > 25 * 1024 * 1024) fail(413, "too_large", "That file is larger than 25 MB. Use a shorter clip.")
    m.verification = Verification(phrase, clip.bytes.size, mime, iso(Clock.stamp()))
    return verification(m, "Thanks! Your clip is with our team. You'll get the tick once it is approved.")
}

// --- support -------------------------------------------------------------------------------------

private fun ticketJson(t: Ticket) = obj(
    "id" to t.id, "subject" to t.subject, "status" to t.status, "category" to t.category, "priority" to t.priority,
    "created_at" to t.createdAt, "description" to t.description,
    "replies" to t.replies.map { obj("id" to it.id, "message" to it.message, "is_admin" to it.isAdmin, "created_at" to it.createdAt) },
)

fun State.tickets(m: Member) = obj(
    "tickets" to tickets.filter { it.ownerId == m.id }.sortedByDescending { it.createdAt }.map(::ticketJson),
    "categories" to seed.support_categories,
    "priorities" to seed.support_priorities,
)

fun State.createTicket(m: Member, b: Body): JsonObject {
    val subject = b.text("subject", "A subject")
    if (subject.length > 120) fail(422, "too_long", "Keep the subject under 120 characters.")
    val description = b.text("description", "A description")
    if (description.length > 5000) fail(422, "too_long", "Keep the description under 5000 characters.")
    val category = b.text("category", "A category").lowercase()
    if (category !in seed.support_categories) fail(422, "invalid_category", "Pick one of: ${seed.support_categories.joinToString()}.")
    val priority = b.text("priority", "A priority").lowercase()
    if (priority !in seed.support_priorities) fail(422, "invalid_priority", "Pick one of: ${seed.support_priorities.joinToString()}.")
    val t = Ticket(nextId("t"), m.id, subject, category, priority, description, iso(Clock.stamp()))
    tickets += t
    return obj("id" to t.id, "message" to "Ticket received. We usually answer within a day.")
}

fun State.replyTicket(m: Member, id: String, b: Body): JsonObject {
    val t = tickets.firstOrNull { it.id == id && (it.ownerId == m.id || m.isAdmin) }
        ?: fail(404, "ticket_not_found", "That ticket doesn't exist.")
    if (t.status == "closed") fail(409, "ticket_closed", "This ticket is closed. Open a new one if you still need help.")
    val message = b.text("message", "A message")
    if (message.length > 5000) fail(422, "too_long", "Keep the reply under 5000 characters.")
    t.replies += Reply(nextId("r"), message, m.isAdmin, iso(Clock.stamp()))
    return obj("replies" to ticketJson(t)["replies"])
}
