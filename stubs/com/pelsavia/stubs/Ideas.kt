/*
 * Stands in for the PelsaVia API (which can't be had here): the stand-in's suggestions, each
 * worked out from the profiles it holds — ice breakers for a chat, compatibility scores, bio
 * ideas and a photo order.
 */
package com.pelsavia.stubs

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Interests both have, in [b]'s spelling. */
private fun shared(a: Member, b: Member): List<String> {
    val mine = a.interests.map { it.lowercase() }.toSet()
    return b.interests.filter { it.lowercase() in mine }
}

private fun join(items: List<String>): String = when (items.size) {
    0 -> ""
    1 -> items[0]
    else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
}

/** "a chef", "an engineer". */
private fun withArticle(noun: String) = (if (noun.first().lowercaseChar() in "aeiou") "an " else "a ") + noun

/** A looking-for choice as it reads inside a sentence ("a long-term relationship"), or null for "still figuring it out". */
private fun goal(m: Member): String? = m.field("looking_for")?.lowercase()?.let {
    when {
        it.startsWith("still") -> null
        it.startsWith("long-term") -> "a $it"
        it.startsWith("short-term") -> "some $it"
        else -> it
    }
}

/** The first sentence of a bio, cut to a quotable length. */
private fun snippet(bio: String): String {
    val first = bio.split(Regex("(?<=[.!?])\\s+")).first().trim().trimEnd('.', '!')
    return if (first.length <= 60) first else first.take(57).trimEnd() + "…"
}

fun State.icebreakers(m: Member, userId: String?): JsonObject {
    val t = visibleMember(m, userId)
    val out = mutableListOf<Pair<String, String>>()
    val both = shared(m, t)
    both.take(2).forEach { out += "You're both into ${it.lowercase()} — how did you get started?" to "shared_interest" }
    t.interests.firstOrNull { it !in both }?.let { out += "I see you like ${it.lowercase()}. What's the best thing about it?" to "interest" }
    t.field("job_title")?.let { out += "What's the best part of being ${withArticle(it.lowercase())}?" to "job" }
    t.field("bio")?.let { out += "Your bio says \"${snippet(it)}\" — tell me more?" to "bio" }
    val theirs = cityOf(t)
    if (theirs != null) {
        out += if (theirs.equals(cityOf(m), ignoreCase = true)) "Fellow $theirs local! Where's your favourite spot in town?" to "location"
        else "What do you love most about $theirs?" to "location"
    }
    val lf = goal(t)
    if (lf != null && lf == goal(m)) out += "We're both here for $lf — what does that look like for you?" to "looking_for"
    if (out.size < 3) out += "Hi ${t.displayName}! What's been the best part of your week so far?" to "general"
    if (out.size < 3) out += "If you could be anywhere this weekend, where would it be, ${t.displayName}?" to "general"
    return obj("icebreakers" to out.take(5).map { (text, type) -> obj("text" to text, "type" to type) }, "source" to "profiles")
}

/** Whether [o] fits [viewer]'s age range and genders. */
private fun State.fits(viewer: Member, o: Member): Boolean {
    val p = viewer.prefs
    fun int(k: String) = (p[k] as? JsonPrimitive)?.intOrNull
    return o.age in (int("min_age") ?: 18)..(int("max_age") ?: 99) && genderOk(viewer, o)
}

/** A 0–100 score from interests (40), age (20), looking-for (15), preferences (20) and place (5). */
private fun State.score(a: Member, b: Member): JsonObject {
    val both = shared(a, b)
    val interests = if (a.interests.isEmpty() || b.interests.isEmpty()) 10
        else (40.0 * both.size / minOf(a.interests.size, b.interests.size)).roundToInt()
    val gap = abs(a.age - b.age)
    val age = (20 - 2 * gap).coerceAtLeast(0)
    val lfA = a.field("looking_for"); val lfB = b.field("looking_for")
    val looking = when {
        lfA == null || lfB == null -> 8
        lfA.equals(lfB, ignoreCase = true) -> 15
        else -> 3
    }
    val prefs = (if (fits(a, b)) 10 else 0) + (if (fits(b, a)) 10 else 0)
    val km = distanceKm(a, b)
    val place = if (km != null && km < 50) 5 else 0
    val score = (interests + age + looking + prefs + place).coerceIn(0, 100)
    val why = buildList {
        if (both.isNotEmpty()) add("you share ${join(both.map { it.lowercase() })}")
        if (gap <= 3) add("you're close in age") else if (gap >= 10) add("there are $gap years between you")
        if (looking == 15) add(goal(a)?.let { "you both want $it" } ?: "you're both still figuring it out")
        else if (looking == 3) add("you're looking for different things")
        if (place == 5) add("you live close by")
        if (!fits(a, b)) add("${b.displayName} is outside your age or gender preferences")
        if (!fits(b, a)) add("you're outside ${b.displayName}'s preferences")
    }
    val reason = if (why.isEmpty()) "Not much to go on yet — fill in more of your profiles."
        else join(why).replaceFirstChar { it.uppercase() } + "."
    return obj("score" to score, "reason" to reason, "shared_interests" to both)
}

fun State.compatibility(m: Member, b: Body): JsonObject {
    val ids = b.strings("user_ids") ?: fail(422, "missing_field", "user_ids is required.")
    if (ids.size > 50) fail(422, "too_many", "Ask for at most 50 members at a time.")
    return obj("scores" to ids.distinct().filter { it != m.id }.associateWith { score(m, visibleMember(m, it)) })
}

fun State.bioSuggestions(m: Member, b: Body): JsonObject {
    val name = b.str("display_name")?.trim()?.takeIf { it.isNotEmpty() } ?: m.displayName
    val interests = (b.strings("interests")?.takeIf { it.isNotEmpty() } ?: m.interests).take(3).map { it.lowercase() }
    val tone = when (b.str("tone")?.lowercase()?.trim()) {
        "playful", "fun", "funny", "witty", "cheeky", "flirty" -> "playful"
        "sincere", "romantic", "serious", "warm", "heartfelt", "deep" -> "sincere"
        else -> "balanced"
    }
    val job = m.field("job_title")?.lowercase()
    val city = cityOf(m)
    val lf = goal(m)
    val likes = join(interests).ifEmpty { "good company" }
    val first = interests.firstOrNull() ?: "a good conversation"
    val bios = when (tone) {
        "playful" -> listOf(
            listOfNotNull(job?.let { "Professional $it" } ?: "Professional snack critic", "amateur $first enthusiast.").joinToString(", ") +
                " Will judge you (kindly) on your ${interests.getOrNull(1) ?: "coffee"} opinions." to "short",
            "$name here${city?.let { ", bringing the fun to $it" } ?: ""}. Ask me about $likes — I dare you." to "story",
            "Two truths and a lie: I love $first, I${job?.let { "'m ${withArticle(it)}" } ?: " can cook"}, and I've never been late. Guess which." to "question",
        )
        "sincere" -> listOf(
            "I'm $name${job?.let { ", ${withArticle(it)}" } ?: ""}${city?.let { " in $it" } ?: ""}. ${likes.replaceFirstChar { it.uppercase() }} ${if (interests.size > 1) "are" else "is"} where I feel most myself." to "short",
            "What matters to me: kindness, curiosity and time spent on $likes.${lf?.let { " I'm hoping for $it." } ?: ""}" to "story",
            "I'd love to meet someone who shares a love of $first. What makes you feel at home?" to "question",
        )
        else -> listOf(
            listOfNotNull(job?.replaceFirstChar { it.uppercase() }, city?.let { "based in $it" }).joinToString(" ").ifEmpty { name } +
                ". Into $likes.${lf?.let { " Looking for $it." } ?: ""}" to "short",
            "$name, ${m.age}. Weekdays${job?.let { " as ${withArticle(it)}" } ?: " at work"}, weekends on $likes." to "story",
            "Tell me your favourite thing about $first and I'll tell you mine." to "question",
        )
    }
    return obj("bios" to bios.map { (text, style) -> obj("text" to text.take(500), "style" to style) }, "source" to "profile")
}

fun State.photoOrderTips(m: Member): JsonObject {
    if (m.photos.isEmpty()) {
        return obj("suggested_order" to JsonArray(emptyList()), "overall_tip" to "Add a photo — profiles with photos get far more likes.", "source" to "photos")
    }
    // Portrait and large photos lead; tiny or landscape ones (cropped on cards) go later.
    val rated = m.photos.mapIndexed { i, u ->
        val size = imageSize(u.bytes)
        var score = 50
        val reason = if (size == null) "We couldn't read this photo's size; keep it if it shows your face clearly." else {
            val (w, h) = size
            score += when { h > w -> 20; h == w -> 10; else -> 0 }
            score += when { minOf(w, h) >= 600 -> 20; minOf(w, h) < 200 -> -20; else -> 0 }
            val shape = when { h > w -> "portrait"; h == w -> "square"; else -> "landscape" }
            when {
                minOf(w, h) < 200 -> "Low resolution (${w}×$h) — a sharper photo would look better."
                h < w -> "A landscape shot (${w}×$h) gets cropped on cards — better later in the order."
                else -> "A sharp $shape shot (${w}×$h) — a good one to lead with."
            }
        }
        Triple(u, score - i, reason) // ties keep the member's own order
    }.sortedByDescending { it.second }
    val n = m.photos.size
    val tip = when {
        n < 3 -> "Add ${3 - n} more photo${if (n == 2) "" else "s"} — three or more gets noticeably more matches."
        rated.map { it.first } == m.photos -> "Your order already leads with your strongest photo."
        else -> "Lead with your clearest portrait; the order above puts it first."
    }
    return obj(
        "suggested_order" to rated.mapIndexed { i, (u, _, reason) -> obj("photo_id" to u.id, "index" to i, "reason" to reason) },
        "overall_tip" to tip, "source" to "photos",
    )
}
