/*
 * The credit balance, what each action costs, this account's usage and the credit packages. Each
 * cost carries a button that spends credits on that item; the packages are shown for information
 * only, since payments happen on the website and the app sells nothing.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.InfoRow
import com.pelsavia.app.ui.components.LoadingBox
import com.pelsavia.app.ui.components.SectionTitle
import com.pelsavia.app.ui.theme.brandViolet
import kotlinx.serialization.json.JsonPrimitive

/**
 * The content column stops right after the error banner until credits first arrive. spendNotice
 * and spending are remembered here, so they live only while this screen stays composed.
 */
@Composable
fun CreditsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenEarnings: () -> Unit) {
    // Read together with error below: the page shows a spinner, the banner alone, or the full
    // content, depending on which of the two is set.
    val credits by vm.credits.collectAsState()
    val error by vm.creditsError.collectAsState()
    // The last spend's message (the server's, or the failure's), shown under the costs.
    var spendNotice by remember { mutableStateOf<String?>(null) }
    // One flag shared by every Use button, so only one spend can run at a time across all cost
    // rows. The shown code clears it only from spendCredits' callback.
    var spending by remember { mutableStateOf(false) }

    // Forced, so the balance is fresh each time the page opens (tips and swipes change it elsewhere).
    LaunchedEffect(Unit) { vm.loadCredits(true) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = creditsBackIcon)
            Text("Credits", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenEarnings, content = creditsEarningsLabel)
        }
        // The banner is drawn above the content. If credits still holds an earlier value, that
        // balance stays visible beneath it.
        error?.let { ErrorBanner(it, onRetry = { vm.loadCredits(true) }); Spacer(Modifier.height(14.dp)) }
        val data = credits
        // With no data yet, the page shows a spinner while there is no error, and otherwise only
        // the banner. return@Column skips everything after it, including the bottom spacer.
        if (data == null) {
            if (error == null) LoadingBox(Modifier.fillMaxWidth().height(200.dp))
            return@Column
        }

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(Modifier.padding(18.dp)) {
                Text(data.balance.toString(), style = MaterialTheme.typography.displaySmall, color = brandViolet)
                Text("credits", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // The Used section, title included, appears only when the response carries usage.
        data.usage?.let { usage ->
            Spacer(Modifier.height(20.dp)); SectionTitle("Used")
            InfoRow("Likes", usage.likes_used.toString())
            InfoRow("Super likes", usage.super_likes_used.toString())
            InfoRow("Boosts", usage.boosts_used.toString())
        }

        // A null costs map is treated as empty. That hides the whole Costs section, the spend
        // notice with it, because the notice is drawn inside this block.
        val costs = data.costs.orEmpty()
        if (costs.isNotEmpty()) {
            Spacer(Modifier.height(20.dp)); SectionTitle("Costs")
            costs.forEach { (item, value) ->
                // A cost arrives as a number; anything else is shown as sent.
                val cost = (value as? JsonPrimitive)?.content ?: value.toString()
                // Use sends the raw key, not the prettified label, to spendCredits. It disables
                // every Use button until the callback hands back a message.
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The key becomes the label: underscores turn into spaces and the first letter
                    // is upper-cased, so "super_like" reads "Super like".
                    Text(item.replace('_', ' ').replaceFirstChar { it.uppercase() }, modifier = Modifier.weight(1f))
                    Text("$cost credits", fontWeight = FontWeight.SemiBold)
                    TextButton(
                        enabled = !spending,
                        onClick = {
                            spending = true
                            vm.spendCredits(item) { msg -> spendNotice = msg; spending = false }
                        },
                    ) { Text("Use", color = brandViolet) }
                }
            }
            // The last result stays until another spend replaces it. A forced reload of credits
            // does not clear it.
            spendNotice?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }

        // A null package list is treated as empty and hides the section, explanatory text
        // included.
        val packages = data.packages.orEmpty()
        if (packages.isNotEmpty()) {
            Spacer(Modifier.height(20.dp)); SectionTitle("Packages")
            Text(
                "Credits are bought on the PelsaVia website; the app takes no payments.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An unnamed package is labelled by its credit count. The star is added only when
                // is_featured is exactly true, so null counts as not featured. A null price_cents
                // is shown as a zero amount through money.
                packages.forEach { p ->
                    InfoRow(
                        (p.name ?: "${p.credits} credits") + if (p.is_featured == true) " ★" else "",
                        "${p.credits} · ${money(p.price_cents ?: 0, p.currency)}",
                    )
                }
            }
        }
        // This bottom spacer is never reached while data is null, because of the early return
        // above.
        Spacer(Modifier.height(24.dp))
    }
}
