/*
 * Shows the user's credit and daily-like status, a boost control and the membership plans, all
 * read from state flows on the shared view model. On first composition it asks the view model to
 * load plans. Later emissions on those flows recompose the screen. Boost and retry taps go back to
 * the view model, and their results come back through the same flows. When the server gives no
 * plans, a fixed catalog is shown in their place.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import com.pelsavia.app.ui.theme.brandViolet

/**
 * A published membership tier, shown when the server returns no plans. No payments are taken in
 * the app.
 */
private data class Tier(val name: String, val price: String, val features: List<String>)

/**
 * Display-only catalog, drawn in this order whenever the fetched plan list is null or empty. That
 * includes before the first load finishes and after a failed load. Prices are plain strings and
 * are never parsed.
 */
private val publishedTiers = listOf(
    Tier("Fluffy Free", "Free forever", listOf("Ice Breakers", "Profile Verification", "Basic discovery")),
    Tier("Fluffy Premium", "\$9.99 / month · \$99.99 / year", listOf(
        "Undo Swipe", "Ice Breakers", "Super Likes", "Profile Verification",
        "Profile Boost", "See Who Likes You", "Compatibility Score", "Photo Order Suggestion",
    )),
    Tier("Fluffy VIP", "\$17.99 / month · \$159.99 / year", listOf(
        "No Ads", "Unlimited Likes", "Priority Support", "Bio Assistant", "Everything in Premium",
    )),
)

/**
 * Every value below is taken from collected state, so the view model owns all data and this
 * composable holds none of its own.
 */
@Composable
fun PlansScreen(vm: AppViewModel, onBack: () -> Unit) {
    /**
     * Each collectAsState subscribes for as long as the screen is composed, and any new emission
     * recomposes the whole column.
     */
    val plans by vm.plans.collectAsState()
    val loading by vm.plansLoading.collectAsState()
    val error by vm.plansError.collectAsState()
    val me by vm.me.collectAsState()

    /**
     * The Unit key runs this once each time the screen enters composition, not on every
     * recomposition. The retry banner passes true instead of using this no-argument call.
     */
    LaunchedEffect(Unit) { vm.loadPlans() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Plans and credits", style = MaterialTheme.typography.headlineMedium)
        }

        // Credit balance + daily usage.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(Modifier.padding(16.dp)) {
                // Only an explicit true counts as premium, so a missing user or profile shows the
                // free-tier wording.
                val premium = me?.profile?.is_premium == true
                Text(if (premium) "You're Premium" else "You're on the free tier", color = brandViolet, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                // The credit count comes from the plans response first, then from the user's
                // balance, and otherwise 0. For example, with plans still null and no user loaded,
                // the label reads "Credits: 0".
                val credits = plans?.credits ?: me?.creditsBalance() ?: 0
                // A missing daily record is shown as 0 likes left, the same as a real zero.
                val remaining = me?.daily?.likesRemaining ?: 0
                Text("Credits: $credits · Likes left today: $remaining", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Boost")
        Spacer(Modifier.height(10.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp)) {
                val boost = plans?.boost
                // With no plans or no boost data yet, the boost counts as inactive, so the button
                // starts enabled.
                val active = boost?.active == true
                // active_until is shown exactly as received, and "shortly" replaces it when it is
                // null.
                Text(
                    if (active) "Your boost is running until ${boost?.active_until ?: "shortly"}."
                    else "A boost puts you at the top of the deck for 30 minutes.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(12.dp))
                // The button is disabled while a boost is active, and it flips back only when the
                // plans flow reports a new boost state.
                PrimaryButton(if (active) "Boost running" else "Boost me now", { vm.useBoost() }, enabled = !active)
            }
        }

        // The error banner sits between the boost card and the plan list, and its retry passes
        // true to loadPlans.
        error?.let { Spacer(Modifier.height(16.dp)); ErrorBanner(it, onRetry = { vm.loadPlans(true) }) }

        Spacer(Modifier.height(24.dp))
        SectionTitle("Membership")
        Spacer(Modifier.height(10.dp))
        // orEmpty treats a null response and a null list the same as an empty list, so all three
        // fall back to the fixed catalog.
        val fetched = plans?.plans.orEmpty()
        if (fetched.isEmpty()) {
            // No plans from the server, so show the published catalog.
            Text(
                "Subscriptions are handled on the website — upgrade there and sign back in here.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            publishedTiers.forEach { tier ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) lets the name take the spare width and pushes the price
                            // to the right edge.
                            Text(tier.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                            Text(tier.price, color = brandViolet, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(8.dp))
                        tier.features.forEach { f -> Text("• $f", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge) }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        } else {
            fetched.forEach { plan ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                    Column(Modifier.padding(16.dp)) {
                        // A plan with no name is given a generic heading.
                        Text(plan.name ?: "Plan", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        plan.description?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(4.dp)); Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                        }
                        // The price is turned into a string, and any double quotes at its ends are
                        // stripped. A blank result hides the whole price line, including currency
                        // and interval. For example, price 9.99 with currency USD and a null
                        // interval gives "9.99 · USD", because listOfNotNull drops the null.
                        plan.price?.toString()?.trim('"')?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(6.dp))
                            Text(listOfNotNull(it, plan.currency, plan.interval).joinToString(" · "), color = brandViolet, style = MaterialTheme.typography.bodyLarge)
                        }
                        plan.features.orEmpty().forEach { f ->
                            Spacer(Modifier.height(2.dp)); Text("• $f", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        // The note appears below whatever list is already shown, so old plans stay visible while
        // loading.
        if (loading) { Spacer(Modifier.height(8.dp)); Text("Refreshing…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }

        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))
        // Fixed footer text that is always shown, whatever the loading or error state.
        Text(
            "Payments are completed on payments-site.example. Nothing is charged inside the app.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(32.dp))
    }
}
