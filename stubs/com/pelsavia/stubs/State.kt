/*
 * Stands in for the PelsaVia API (which can't be had here): the stand-in server's whole state and
 * its core logic — accounts and sessions, profiles, photos, preferences, discovery, swipes, likes,
 * matches, chat and safety. Feed, events, money and suggestions live in the files beside this one
 * as extensions of [State]. Callers hold the state's lock for every call.
 */
package com.pelsavia.stubs

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

const val MAX_PHOTOS = 6
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Preference lists that filter on one profile text field (preferred_genders is handled apart). */
private val PREF_FIELDS = mapOf(
    "preferred_body_types" to "body_type",
    "preferred_ethnicities" to "ethnicity",
    "preferred_hair_colors" to "hair_color",
    "preferred_eye_colors" to "eye_color",
    "preferred_smoking" to "smoking",
    "preferred_diet" to "diet",
    "preferred_alcohol" to "alcohol",
    "preferred_looking_for" to "looking_for",
)
private val PREF_LISTS = listOf("preferred_genders", "preferred_interests") + PREF_FIELDS.keys

class State(val seed: Seed) {
    val startedAt: Instant = Clock.now()
    var requestsServed = 0L
    private var seq = 0
    private var swipeSeq = 0L
    private val random = SecureRandom()

    val members = linkedMapOf<String, Member>()
    /** token → (member id, expiry). */
    val tokens = mutableMapOf<String, Pair<String, Instant>>()
    val uploads = mutableMapOf<String, Upload>()
    val swipes = linkedMapOf<Pair<String, String>, Swipe>()
    val matches = linkedMapOf<String, Match>()
    val messages = mutableMapOf<String, MutableList<Message>>()
    /** (blocker, blocked) */
    val blocks = mutableSetOf<Pair<String, String>>()
    val reports = mutableListOf<Report>()
    val posts = mutableListOf<Post>()
    val events = mutableListOf<Event>()
    val tickets = mutableListOf<Ticket>()
    var appVersion = seed.app_version.let { SeedVersion(it.versionCode, it.versionName, it.apk_url, it.notes) }

    init { plant(seed) }

    fun nextId(prefix: String) = "$prefix${++seq}"

    fun store(bytes: ByteArray, mime: String, ownerId: String?): Upload =
        Upload(nextId("up"), bytes, mime, ownerId).also { uploads[it.id] = it }

    // --- accounts & sessions -----------------------------------------------------------------

    fun memberByEmail(email: String) = members.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun memberForToken(token: String?): Member? {
        val (id, until) = tokens[token ?: return null] ?: return null
        if (until.isBefore(Clock.now())) { tokens.remove(token); return null }
        return members[id]
    }

    private fun session(m: Member): JsonObject {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val until = Clock.now().plus(Duration.ofDays(30))
        tokens[token] = m.id to until
        return obj("token" to token, "expires_at" to iso(until), "user" to userJson(m))
    }

    fun userJson(m: Member) = obj("id" to m.id, "email" to m.email, "display_name" to m.displayName, "is_admin" to m.isAdmin)

    fun register(b: Body): JsonObject {
        val email = b.text("email", "Email").lowercase()
        if (!EMAIL.matches(email)) fail(422, "invalid_email", "Enter a valid email address.")
        val password = b.str("password").orEmpty()
        if (password.length < 8) fail(422, "weak_password", "Use a password of at least 8 characters.")
        val name = b.text("display_name", "A display name")
        if (name.length > 40) fail(422, "invalid_name", "Keep your display name under 40 characters.")
        val age = b.int("age") ?: fail(422, "missing_field", "Age is required.")
        if (age < 18) fail(422, "too_young", "PelsaVia is only for people aged 18 and over.")
        if (age > 120) fail(422, "invalid_age", "Enter your real age.")
        val gender = b.text("gender", "Gender")
        if (memberByEmail(email) != null) fail(409, "email_taken", "An account with that email already exists. Sign in instead.")
        val m = Member(nextId("u"), email, password, name, age, Clock.now())
        m.text["gender"] = gender
        m.credits = seed.welcome_credits
        m.creditLog += obj("item" to "welcome", "credits" to seed.welcome_credits, "created_at" to iso(m.createdAt))
        members[m.id] = m
        // Seed members flagged likes_new_members like every newcomer, so liking them back matches.
        members.values.filter { it.likesNewMembers && it.id != m.id }.forEach { recordSwipe(it, m, "like", counted = false) }
        return session(m)
    }

    fun login(b: Body): JsonObject {
        val m = memberByEmail(b.str("email").orEmpty())
        if (m == null || m.password != b.str("password")) {
            fail(401, "invalid_credentials", "That email and password don't match an account.")
        }
        return session(m)
    }

    fun logout(token: String?): JsonObject { tokens.remove(token); return obj("ok" to true) }

    fun changePassword(m: Member, b: Body, token: String?): JsonObject {
        // 403, not 401: the app treats any 401 as a dead session and signs out.
        if (b.str("current_password") != m.password) fail(403, "wrong_password", "Your current password isn't right.")
        val new = b.str("new_password").orEmpty()
        if (new.length < 8) fail(422, "weak_password", "Use a new password of at least 8 characters.")
        if (new == m.password) fail(422, "same_password", "Choose a password different from your current one.")
        m.password = new
        // Other devices are signed out; the one that made the change keeps its session.
        tokens.entries.removeIf { it.value.first == m.id && it.key != token }
        return obj("ok" to true, "message" to "Your password has been changed.")
    }

    fun changeEmail(m: Member, b: Body): JsonObject {
        if (b.str("password") != m.password) fail(403, "wrong_password", "That password isn't right.")
        val email = b.text("email", "Email").lowercase()
        if (!EMAIL.matches(email)) fail(422, "invalid_email", "Enter a valid email address.")
        val other = memberByEmail(email)
        if (other != null && other.id != m.id) fail(409, "email_taken", "Another account already uses that email.")
        m.email = email
        return obj("ok" to true, "email" to email)
    }

    fun deleteAccount(m: Member, b: Body): JsonObject {
        if (b.str("password") != m.password) fail(403, "wrong_password", "That password isn't right.")
        members.remove(m.id)
        tokens.values.removeIf { it.first == m.id }
        swipes.keys.removeIf { m.id in it.toList() }
        matches.values.filter { it.has(m.id) }.forEach(::dropMatch)
        blocks.removeIf { m.id in it.toList() }
        posts.removeIf { it.authorId == m.id }
        posts.forEach { p -> p.likes -= m.id; p.comments.removeIf { it.authorId == m.id }; p.reactions.values.forEach { it -= m.id } }
        events.forEach { it.going -= m.id }
        tickets.removeIf { it.ownerId == m.id }
        uploads.values.removeIf { it.ownerId == m.id }
        return obj("deleted" to true)
    }

    // --- profile, photos, preferences --------------------------------------------------------

    fun profileJson(m: Member): JsonObject {
        val p = linkedMapOf<String, Any?>(
            "id" to m.id, "user_id" to m.id, "display_name" to m.displayName, "avatar_url" to m.avatarUrl,
            "age" to m.age, "interests" to m.interests,
        )
        PROFILE_TEXT.forEach { p[it] = m.field(it) }
        p += mapOf(
            "is_verified" to m.verified, "is_premium" to m.premium, "tips_enabled" to m.tipsEnabled,
            "onboarding_completed" to (m.photos.isNotEmpty() && m.field("bio") != null),
            "last_active_at" to iso(m.lastActive), "created_at" to iso(m.createdAt),
        )
        return json(p) as JsonObject
    }

    fun photosJson(m: Member) = m.photos.mapIndexed { i, u -> obj("id" to u.id, "url" to u.url, "order" to i) }

    fun me(m: Member) = obj(
        "user" to userJson(m),
        "profile" to profileJson(m),
        "photos" to photosJson(m),
        "preferences" to m.prefs,
        "credits" to m.credits,
        "daily" to obj("likes_remaining" to remainingLikes(m), "super_likes_remaining" to remainingSupers(m)),
        "premium" to obj("is_premium" to m.premium, "expires_at" to m.premiumUntil?.let(::iso)),
        "boost" to obj("active" to m.boosted, "active_until" to m.boostUntil?.takeIf { m.boosted }?.let(::iso)),
    )

    fun patchMe(m: Member, b: Body): JsonObject {
        b.str("display_name")?.let {
            val name = it.trim()
            if (name.isEmpty()) fail(422, "invalid_name", "Your display name can't be empty.")
            if (name.length > 40) fail(422, "invalid_name", "Keep your display name under 40 characters.")
        }
        b.int("age")?.let {
            if (it < 18) fail(422, "too_young", "PelsaVia is only for people aged 18 and over.")
            if (it > 120) fail(422, "invalid_age", "Enter your real age.")
        }
        val interests = b.strings("interests")?.distinctBy { it.lowercase() }
        if (interests != null && interests.size > 15) fail(422, "too_many_interests", "Pick up to 15 interests.")
        if (interests != null && interests.any { it.length > 30 }) fail(422, "invalid_interest", "Keep each interest under 30 characters.")
        val text = PROFILE_TEXT.mapNotNull { k -> b.str(k)?.let { k to it.trim() } }.toMap()
        text.forEach { (k, v) ->
            val limit = if (k == "bio") 500 else 60
            if (v.length > limit) fail(422, "too_long", "${label(k)} can be at most $limit characters.", obj("field" to k))
        }
        if (text["gender"]?.isEmpty() == true) fail(422, "missing_field", "Gender can't be empty.")
        text["distance_unit"]?.let { if (it.isNotEmpty() && it !in listOf("km", "mi")) fail(422, "invalid_field", "Distance unit must be km or mi.") }
        text["weight_unit"]?.let { if (it.isNotEmpty() && it !in listOf("kg", "lb")) fail(422, "invalid_field", "Weight unit must be kg or lb.") }
        // Checked everything first, so a bad field changes nothing.
        b.str("display_name")?.let { m.displayName = it.trim() }
        b.int("age")?.let { m.age = it }
        interests?.let { m.interests = it }
        text.forEach { (k, v) -> if (v.isEmpty()) m.text.remove(k) else m.text[k] = v }
        b.bool("tips_enabled")?.let { m.tipsEnabled = it }
        return obj("profile" to profileJson(m))
    }

    private fun label(field: String) = field.replace('_', ' ').replaceFirstChar { it.uppercase() }

    fun addPhoto(m: Member, part: Part?): JsonObject {
        if (part == null || part.bytes.isEmpty()) fail(422, "missing_photo", "Choose a photo to upload.")
        val mime = part.contentType ?: "application/octet-stream"
        if (!mime.startsWith("image/")) fail(415, "unsupported_media", "Photos must be images (JPEG, PNG or WebP).")
        if (part.bytes.size > 10 * 1024 * 1024) fail(413, "too_large", "That photo is larger than 10 MB.")
        if (m.photos.size >= MAX_PHOTOS) fail(409, "too_many_photos", "You can have up to $MAX_PHOTOS photos. Delete one first.")
        val u = store(part.bytes, mime, m.id)
        m.photos += u
        return obj("photo" to obj("id" to u.id, "url" to u.url, "order" to m.photos.size - 1))
    }

    fun deletePhoto(m: Member, id: String): JsonObject {
        val u = m.photos.firstOrNull { it.id == id } ?: fail(404, "photo_not_found", "That photo no longer exists.")
        m.photos -= u
        uploads.remove(u.id)
        return obj("ok" to true, "photos" to photosJson(m))
    }

    fun reorderPhotos(m: Member, ids: List<String>?): JsonObject {
        val current = m.photos.associateBy { it.id }
        if (ids == null || ids.size != current.size || ids.toSet() != current.keys) {
            fail(422, "invalid_order", "The new order must list each of your photos exactly once.")
        }
        m.photos.clear()
        ids.forEach { m.photos += current.getValue(it) }
        return obj("photos" to photosJson(m), "avatar_url" to m.avatarUrl)
    }

    fun putPreferences(m: Member, b: Body): JsonObject {
        val min = b.int("min_age") ?: 18
        val max = b.int("max_age") ?: 99
        if (min < 18) fail(422, "invalid_age_range", "The minimum age can't be under 18.")
        if (max > 99) fail(422, "invalid_age_range", "The maximum age can be at most 99.")
        if (min > max) fail(422, "invalid_age_range", "The minimum age must not be above the maximum age.")
        val distance = b.int("max_distance")
        if (distance != null && distance !in 1..20000) fail(422, "invalid_distance", "The distance must be between 1 and 20000.")
        val prefs = linkedMapOf<String, Any?>("min_age" to min, "max_age" to max)
        distance?.let { prefs["max_distance"] = it }
        b.bool("verified_only")?.let { prefs["verified_only"] = it }
        PREF_LISTS.forEach { k -> b.strings(k)?.let { prefs[k] = it } }
        m.prefs = json(prefs) as JsonObject
        return obj("preferences" to m.prefs)
    }

    // --- members as others see them ----------------------------------------------------------

    fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    /** Whether [viewer] may see [other] at all: not themselves, not blocked either way. */
    fun visible(viewer: Member, other: Member) = other.id != viewer.id && !blocked(viewer.id, other.id)

    fun visibleMember(viewer: Member, id: String?): Member {
        if (id.isNullOrBlank()) fail(422, "missing_field", "user_id is required.")
        val m = members[id]?.takeIf { visible(viewer, it) || it.id == viewer.id }
        return m ?: fail(404, "user_not_found", "That member isn't available any more.", obj("user_id" to id))
    }

    fun cityOf(m: Member): String? {
        val loc = m.field("location") ?: return null
        return seed.cities.keys.firstOrNull { loc.contains(it, ignoreCase = true) } ?: loc.substringBefore(',').trim()
    }

    /** Kilometres between two members' cities, or null when either city is unknown. */
    fun distanceKm(a: Member, b: Member): Double? {
        val (la1, lo1) = seed.cities[cityOf(a)] ?: return null
        val (la2, lo2) = seed.cities[cityOf(b)] ?: return null
        fun rad(d: Double) = Math.toRadians(d)
        val h = sin(rad(la2 - la1) / 2).pow(2) + cos(rad(la1)) * cos(rad(la2)) * sin(rad(lo2 - lo1) / 2).pow(2)
        return (2 * 6371.0 * asin(sqrt(h)) * 10).roundToInt() / 10.0
    }

    fun card(m: Member, viewer: Member) = obj(
        "user_id" to m.id, "display_name" to m.displayName, "age" to m.age, "bio" to m.field("bio"),
        "location" to m.field("location"), "distance_km" to distanceKm(viewer, m), "is_verified" to m.verified,
        "is_premium" to m.premium, "interests" to m.interests, "photos" to m.photos.map { it.url },
        "avatar_url" to m.avatarUrl, "height" to m.field("height"), "smoking" to m.field("smoking"),
        "drinking" to m.field("alcohol"), "job_title" to m.field("job_title"), "education" to m.field("education"),
        "gender" to m.gender, "looking_for" to m.field("looking_for"), "tips_enabled" to m.tipsEnabled,
    )

    // --- discovery ---------------------------------------------------------------------------

    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.list(k: String) =
        (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }?.takeIf { it.isNotEmpty() }

    /** "Women" and "woman" name the same filter value. */
    private fun genderKey(g: String) = g.trim().lowercase().let { mapOf("women" to "woman", "men" to "man")[it] ?: it }

    fun genderOk(viewer: Member, other: Member): Boolean {
        val wanted = viewer.prefs.list("preferred_genders")?.map(::genderKey) ?: return true
        return other.gender?.let { genderKey(it) in wanted } == true
    }

    /** Every preference except genders (counted apart, for the filter counts). */
    fun prefsOk(viewer: Member, o: Member): Boolean {
        val p = viewer.prefs
        if (o.age < (p.int("min_age") ?: 18) || o.age > (p.int("max_age") ?: 99)) return false
        if (p.bool("verified_only") == true && !o.verified) return false
        p.int("max_distance")?.let { max ->
            val km = if (viewer.field("distance_unit") == "mi") max * 1.609 else max.toDouble()
            if ((distanceKm(viewer, o) ?: 0.0) > km) return false
        }
        p.list("preferred_interests")?.let { wanted -> if (o.interests.none { it.lowercase() in wanted }) return false }
        for ((pref, field) in PREF_FIELDS) {
            val wanted = p.list(pref) ?: continue
            if (o.field(field)?.lowercase() !in wanted) return false
        }
        return true
    }

    fun discover(m: Member, limit: Int?): JsonObject {
        val fresh = members.values.filter { visible(m, it) && (m.id to it.id) !in swipes }
        val beforeGender = fresh.filter { prefsOk(m, it) }
        // Boosted members go first, then the most recently active.
        val shown = beforeGender.filter { genderOk(m, it) }.sortedWith(compareBy({ !it.boosted }, { -it.lastActive.toEpochMilli() }))
        val fields = PREF_LISTS.mapNotNull { k -> (m.prefs[k] as? JsonArray)?.takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
        val applied = fields.isNotEmpty() || m.prefs.bool("verified_only") == true || m.prefs.int("max_distance") != null ||
            (m.prefs.int("min_age") ?: 18) > 18 || (m.prefs.int("max_age") ?: 99) < 99
        return obj(
            "profiles" to shown.take((limit ?: 20).coerceIn(1, 100)).map { card(it, m) },
            "remaining_likes" to remainingLikes(m),
            "filters" to obj(
                "genders" to m.prefs["preferred_genders"], "applied" to applied, "fields" to fields,
                "counts" to obj("before_gender" to beforeGender.size, "after_gender" to shown.size),
                "error" to null,
            ),
            "build" to STUB_VERSION,
        )
    }

    fun search(m: Member, q: String?): JsonObject {
        val query = q.orEmpty().trim()
        val users = if (query.length < 2) emptyList() else members.values
            .filter { visible(m, it) && it.displayName.contains(query, ignoreCase = true) }
            .sortedBy { it.displayName.lowercase() }.take(30).map { card(it, m) }
        return obj("q" to query, "users" to users, "min_length" to 2)
    }

    // --- swipes, likes, matches --------------------------------------------------------------

    fun remainingLikes(m: Member) = m.today().let {
        ((if (it.premium) seed.premium_daily_likes else seed.daily_likes) + it.extraLikes - it.likesToday).coerceAtLeast(0)
    }

    fun remainingSupers(m: Member) = m.today().let {
        ((if (it.premium) seed.premium_daily_super_likes else seed.daily_super_likes) + it.extraSupers - it.superToday).coerceAtLeast(0)
    }

    /** Stores a swipe (replacing an earlier one between the two); [counted] spends today's allowance. */
    fun recordSwipe(from: Member, to: Member, action: String, counted: Boolean = true): Swipe {
        val s = Swipe(++swipeSeq, from.id, to.id, action, Clock.now())
        swipes.remove(from.id to to.id)
        swipes[from.id to to.id] = s
        if (counted && s.liked) {
            from.today().likesToday++; from.likesUsed++
            if (action == "superlike") { from.superToday++; from.superLikesUsed++ }
        }
        return s
    }

    fun matchBetween(a: Member, b: Member) = matches.values.firstOrNull { it.has(a.id) && it.has(b.id) }

    fun newMatch(a: Member, b: Member) = Match(nextId("m"), a.id, b.id, Clock.stamp()).also { matches[it.id] = it }

    fun dropMatch(match: Match) { matches.remove(match.id); messages.remove(match.id) }

    fun swipe(m: Member, b: Body): JsonObject {
        val action = when (val a = b.text("action", "An action").lowercase()) {
            "pass", "like", "superlike" -> a
            "super_like", "super" -> "superlike"
            else -> fail(422, "invalid_action", "A swipe is pass, like or superlike.", obj("action" to a))
        }
        val targetId = b.text("target_id", "target_id")
        if (targetId == m.id) fail(422, "invalid_target", "You can't swipe on yourself.")
        val t = visibleMember(m, targetId)
        if (action != "pass") {
            val resets = iso(LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC))
            if (remainingLikes(m) == 0) {
                fail(429, "like_limit_reached", "You're out of likes for today. They refill at midnight UTC.", obj("resets_at" to resets))
            }
            if (action == "superlike" && remainingSupers(m) == 0) {
                fail(429, "super_like_limit_reached", "You've used today's super likes.", obj("resets_at" to resets))
            }
        }
        val s = recordSwipe(m, t, action)
        val match = if (s.liked && swipes[t.id to m.id]?.liked == true) matchBetween(m, t) ?: newMatch(m, t) else null
        return obj(
            "matched" to (match != null), "match_id" to match?.id,
            "remaining_likes" to remainingLikes(m), "remaining_super_likes" to remainingSupers(m),
        )
    }

    fun undoSwipe(m: Member): JsonObject {
        val last = swipes.values.filter { it.from == m.id }.maxByOrNull { it.seq }
            ?: fail(409, "nothing_to_undo", "There's no swipe to undo.")
        swipes.remove(last.from to last.to)
        // Give back what the swipe spent today, and undo the match it made.
        if (last.liked && last.at.atZone(ZoneOffset.UTC).toLocalDate() == LocalDate.now(ZoneOffset.UTC)) {
            m.today().likesToday = (m.likesToday - 1).coerceAtLeast(0)
            m.likesUsed = (m.likesUsed - 1).coerceAtLeast(0)
            if (last.action == "superlike") {
                m.superToday = (m.superToday - 1).coerceAtLeast(0)
                m.superLikesUsed = (m.superLikesUsed - 1).coerceAtLeast(0)
            }
        }
        val other = members[last.to]
        if (other != null) matchBetween(m, other)?.let(::dropMatch)
        return obj("message" to "${other?.displayName ?: "That member"} is back in your deck.", "restored_user_id" to last.to)
    }

    fun likes(m: Member): JsonObject {
        fun alive(id: String) = members[id]?.takeIf { visible(m, it) }
        val received = swipes.values.filter { it.to == m.id && it.liked && alive(it.from) != null }.sortedByDescending { it.seq }
        val pending = received.filter { (m.id to it.from) !in swipes }
        val sent = swipes.values.filter { it.from == m.id && it.liked && alive(it.to) != null }.sortedByDescending { it.seq }
        return obj(
            "likes" to pending.map { card(members.getValue(it.from), m) },
            "likes_sent" to sent.map { card(members.getValue(it.to), m) },
            "counts" to obj("received" to received.size, "pending" to pending.size, "sent" to sent.size),
        )
    }

    fun passes(m: Member) = obj(
        "passes" to swipes.values.filter { it.from == m.id && !it.liked }.sortedByDescending { it.seq }
            .mapNotNull { s -> members[s.to]?.takeIf { visible(m, it) }?.let { card(it, m) } },
    )

    // --- chat --------------------------------------------------------------------------------

    fun matchFor(m: Member, id: String): Match {
        val match = matches[id]?.takeIf { it.has(m.id) && members[it.other(m.id)]?.let { o -> visible(m, o) } == true }
        return match ?: fail(404, "match_not_found", "That conversation no longer exists.")
    }

    fun messageJson(msg: Message, viewer: Member) = obj(
        "id" to msg.id, "sender_id" to msg.senderId, "content" to msg.content, "image_url" to msg.imageUrl,
        "created_at" to msg.createdAt, "read_at" to msg.readAt, "reactions" to reactionsJson(msg, viewer),
    )

    private fun reactionsJson(msg: Message, viewer: Member) = msg.reactions.filterValues { it.isNotEmpty() }
        .map { (emoji, who) -> obj("emoji" to emoji, "count" to who.size, "mine" to (viewer.id in who)) }

    fun matchesJson(m: Member): JsonObject {
        val rows = matches.values.filter { it.has(m.id) && members[it.other(m.id)]?.let { o -> visible(m, o) } == true }.map { match ->
            val msgs = messages[match.id].orEmpty()
            val read = match.lastRead[m.id].orEmpty()
            val last = msgs.lastOrNull()
            (last?.createdAt ?: iso(match.createdAt)) to obj(
                "match_id" to match.id, "created_at" to iso(match.createdAt),
                "profile" to card(members.getValue(match.other(m.id)), m),
                "last_message" to last?.let { messageJson(it, m) },
                "unread_count" to msgs.count { it.senderId != m.id && it.createdAt > read },
            )
        }
        return obj("matches" to rows.sortedByDescending { it.first }.map { it.second })
    }

    fun messagesJson(m: Member, matchId: String, before: String?, limit: Int?): JsonObject {
        val all = messages[matchFor(m, matchId).id].orEmpty()
        val cutoff = before?.let { b -> all.firstOrNull { it.id == b }?.createdAt ?: b }
        val older = if (cutoff == null) all else all.filter { it.createdAt < cutoff }
        val page = older.takeLast((limit ?: 50).coerceIn(1, 200))
        return obj("messages" to page.map { messageJson(it, m) }, "has_more" to (older.size > page.size))
    }

    fun sendMessage(m: Member, matchId: String, b: Body): JsonObject {
        val match = matchFor(m, matchId)
        val content = b.str("content")?.trim().orEmpty()
        val image = b.str("image_url")?.trim()?.takeIf { it.isNotEmpty() }
        if (content.isEmpty() && image == null) fail(422, "empty_message", "Write a message first.")
        if (content.length > 2000) fail(422, "too_long", "Messages can be at most 2000 characters.")
        if (image != null && !image.startsWith("/uploads/") && !image.startsWith("http")) fail(422, "invalid_image", "That image link isn't valid.")
        val msg = Message(nextId("msg"), match.id, m.id, content, image, iso(Clock.stamp()))
        messages.getOrPut(match.id) { mutableListOf() } += msg
        match.lastRead[m.id] = msg.createdAt
        return obj("message" to messageJson(msg, m))
    }

    fun markRead(m: Member, matchId: String): JsonObject {
        val match = matchFor(m, matchId)
        val now = iso(Clock.stamp())
        match.lastRead[m.id] = now
        val unread = messages[match.id].orEmpty().filter { it.senderId != m.id && it.readAt == null }
        unread.forEach { it.readAt = now }
        return obj("ok" to true, "read" to unread.size)
    }

    fun reactToMessage(m: Member, matchId: String, messageId: String, b: Body): JsonObject {
        val match = matchFor(m, matchId)
        val emoji = b.text("emoji", "An emoji")
        if (emoji.length > 16) fail(422, "invalid_emoji", "React with a single emoji.")
        val msg = messages[match.id].orEmpty().firstOrNull { it.id == messageId }
            ?: fail(404, "message_not_found", "That message no longer exists.")
        val who = msg.reactions.getOrPut(emoji) { linkedSetOf() }
        val added = if (m.id in who) { who.remove(m.id); false } else { who.add(m.id); true }
        if (who.isEmpty()) msg.reactions.remove(emoji)
        return obj("action" to if (added) "added" else "removed", "message_id" to msg.id, "reactions" to reactionsJson(msg, m))
    }

    // --- safety ------------------------------------------------------------------------------

    fun report(m: Member, b: Body): JsonObject {
        val targetId = b.text("user_id", "user_id")
        if (targetId == m.id) fail(422, "invalid_target", "You can't report yourself.")
        val t = members[targetId] ?: fail(404, "user_not_found", "That member isn't available any more.")
        val reason = b.text("reason", "A reason")
        if (reason.length > 200) fail(422, "too_long", "Keep the reason under 200 characters.")
        reports += Report(m.id, t.id, reason, b.str("details")?.trim()?.takeIf { it.isNotEmpty() }, iso(Clock.now()))
        return obj("ok" to true, "message" to "Thanks — our team will review that profile.")
    }

    fun block(m: Member, b: Body): JsonObject {
        val targetId = b.text("user_id", "user_id")
        if (targetId == m.id) fail(422, "invalid_target", "You can't block yourself.")
        val t = members[targetId] ?: fail(404, "user_not_found", "That member isn't available any more.")
        blocks += m.id to t.id
        matchBetween(m, t)?.let(::dropMatch)
        return obj("ok" to true, "message" to "${t.displayName} is blocked. You won't see each other again.")
    }

    fun unmatch(m: Member, matchId: String): JsonObject {
        dropMatch(matchFor(m, matchId))
        return obj("ok" to true, "message" to "Unmatched.")
    }
}
