/*
 * Stands in for the PelsaVia API (which can't be had here): credits and what they buy — costs,
 * spending, usage, boosts, plans — plus tips between members, the earnings they make and
 * withdrawal requests. Payments themselves happen on the website, so nothing here sells.
 */
package com.pelsavia.stubs

import java.time.Duration
import kotlinx.serialization.json.JsonObject

/** Takes [amount] credits from [m] for [item], or answers 402 when the balance is short. */
private fun charge(m: Member, amount: Int, item: String) {
    if (m.credits < amount) {
        fail(402, "not_enough_credits", "You need $amount credits for that; you have ${m.credits}.", obj("needed" to amount, "balance" to m.credits))
    }
    m.credits -= amount
    m.creditLog += obj("item" to item, "credits" to -amount, "created_at" to iso(Clock.stamp()))
}

private fun State.startBoost(m: Member) {
    m.boostUntil = Clock.now().plus(Duration.ofMinutes(seed.boost_minutes))
    m.boostsUsed++
}

fun State.credits(m: Member) = obj(
    "balance" to m.credits,
    "costs" to seed.costs,
    "packages" to seed.credit_packages,
    "usage" to obj("likes_used" to m.likesUsed, "super_likes_used" to m.superLikesUsed, "boosts_used" to m.boostsUsed),
    "history" to m.creditLog.takeLast(50).reversed(),
)

fun State.spend(m: Member, b: Body): JsonObject {
    val item = b.text("item", "An item").lowercase()
    val cost = seed.costs[item] ?: fail(404, "unknown_item", "Credits can't be spent on \"$item\".")
    val message = when (item) {
        "boost" -> {
            if (m.boosted) fail(409, "boost_active", "Your boost is already running.")
            charge(m, cost, item); startBoost(m)
            "Boost active — you're at the top of the deck for ${seed.boost_minutes} minutes."
        }
        "extra_likes" -> { charge(m, cost, item); m.today().extraLikes += 10; "10 more likes added for today." }
        "super_like" -> { charge(m, cost, item); m.today().extraSupers += 1; "One more super like for today." }
        else -> { charge(m, cost, item); "Spent $cost credits on ${item.replace('_', ' ')}." }
    }
    return obj("balance" to m.credits, "cost" to cost, "item" to item, "unlimited" to false, "message" to message)
}

fun State.boost(m: Member): JsonObject {
    if (m.boosted) return obj("active_until" to iso(m.boostUntil!!), "credits" to m.credits, "already_active" to true)
    // Premium members boost for free; everyone else pays the boost cost.
    if (!m.premium) charge(m, seed.costs["boost"] ?: 0, "boost")
    startBoost(m)
    return obj("active_until" to iso(m.boostUntil!!), "credits" to m.credits, "already_active" to false)
}

fun State.plans(m: Member) = obj(
    "plans" to seed.plans,
    "premium" to obj("is_premium" to m.premium, "expires_at" to m.premiumUntil?.takeIf { m.premium }?.let(::iso)),
    "credits" to m.credits,
    "boost" to obj("active" to m.boosted, "active_until" to m.boostUntil?.takeIf { m.boosted }?.let(::iso)),
)

fun State.tip(m: Member, b: Body): JsonObject {
    val amount = b.int("amount") ?: fail(422, "missing_field", "Choose how many credits to tip.")
    if (amount !in 1..500) fail(422, "invalid_amount", "A tip is between 1 and 500 credits.")
    val recipientId = b.text("recipient_user_id", "recipient_user_id")
    if (recipientId == m.id) fail(422, "invalid_target", "You can't tip yourself.")
    val r = visibleMember(m, recipientId)
    if (!r.tipsEnabled) fail(403, "tips_disabled", "${r.displayName} doesn't accept tips.")
    charge(m, amount, "tip to ${r.displayName}")
    r.credits += amount
    val at = iso(Clock.stamp())
    r.earnings += Earning(amount, "tip", m.id, m.displayName, at)
    r.creditLog += obj("item" to "tip from ${m.displayName}", "credits" to amount, "created_at" to at)
    return obj("balance" to m.credits, "amount" to amount, "recipient_user_id" to r.id, "message" to "You tipped ${r.displayName} $amount credits.")
}

private fun reserved(m: Member) = m.payouts.filter { it.status != "declined" }.sumOf { it.credits }

/** Only earned credits still held can leave: tips already spent or asked for can't be withdrawn. */
private fun available(m: Member) = minOf(m.credits, m.earnings.sumOf { it.credits } - reserved(m)).coerceAtLeast(0)

private fun State.summary(m: Member): JsonObject {
    val p = seed.payouts
    val paid = m.payouts.filter { it.status == "paid" }
    val available = available(m)
    return obj(
        "earned" to m.earnings.sumOf { it.credits }, "reserved" to reserved(m),
        "pending" to m.payouts.filter { it.status == "pending" }.sumOf { it.credits },
        "paid" to paid.sumOf { it.credits }, "paid_cents" to paid.sumOf { it.cents },
        "balance" to m.credits, "available" to available, "available_cents" to available * p.cents_per_credit,
        "min_credits" to p.min_credits, "cents_per_credit" to p.cents_per_credit, "currency" to p.currency, "enabled" to 1,
    )
}

fun State.earnings(m: Member) = obj(
    "summary" to summary(m),
    "earnings" to m.earnings.reversed().map {
        obj("credits" to it.credits, "source" to it.source, "payer_name" to (members[it.payerId]?.displayName ?: it.payerName), "created_at" to it.createdAt)
    },
    "payouts" to m.payouts.reversed().map {
        obj("credits" to it.credits, "amount_cents" to it.cents, "currency" to it.currency, "method" to it.method, "status" to it.status, "created_at" to it.createdAt)
    },
    "methods" to seed.payouts.methods,
    "message" to if (m.earnings.isEmpty()) "Tips you receive appear here." else null,
)

fun State.requestPayout(m: Member, b: Body): JsonObject {
    val p = seed.payouts
    val credits = b.int("credits") ?: fail(422, "missing_field", "Choose how many credits to withdraw.")
    val method = b.text("method", "A payout method").lowercase()
    if (method !in p.methods) fail(422, "invalid_method", "Withdraw by ${p.methods.joinToString(" or ")}.")
    val destination = b.text("destination", "Where to send the money")
    val available = available(m)
    if (credits < p.min_credits) fail(422, "below_minimum", "The smallest withdrawal is ${p.min_credits} credits.")
    if (credits > available) fail(422, "exceeds_available", "You can withdraw up to $available credits right now.")
    val payout = Payout(nextId("pay"), credits, credits * p.cents_per_credit, p.currency, method, destination, iso(Clock.stamp()))
    m.payouts += payout
    // The credits are held while the request is reviewed.
    m.credits -= credits
    m.creditLog += obj("item" to "withdrawal", "credits" to -credits, "created_at" to payout.createdAt)
    return obj(
        "payout_id" to payout.id, "credits" to credits, "amount_cents" to payout.cents, "currency" to p.currency,
        "message" to "Withdrawal of $credits credits requested. The team reviews it before sending money.",
    )
}
