/*
 * Shows a member's earnings and lets them ask for a withdrawal. EarningsScreen collects the
 * earnings, error and member flows from the view model and asks it to load earnings when first
 * composed. It then lays out a balance card, a summary table, a withdraw action, and up to twenty
 * earning and payout rows. WithdrawDialog checks the amount, method and destination locally, then
 * hands them back to the screen, which forwards them to requestPayout and closes the dialog only
 * when no error comes back. The small helpers at the end turn raw method, source and status
 * strings into labels, and money renders integer cents with a currency sign or code.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pelsavia.app.data.EarningRow
import com.pelsavia.app.data.EarningsSummary
import com.pelsavia.app.data.PayoutRow
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.ChoiceChip
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.InfoRow
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import com.pelsavia.app.ui.theme.brandViolet

/**
 * What your tips and premium photos earned, and a way to ask for the money.
 *
 * A withdrawal is only a request: the site reviews it before it sends money.
 */
@Composable
fun EarningsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Each collected flow recomposes the screen when the view model publishes new data. data stays
    // null until a load arrives, so every read below falls back through safe calls and defaults.
    val data by vm.earnings.collectAsState()
    val error by vm.earningsError.collectAsState()
    val me by vm.me.collectAsState()
    // The flag lives here rather than in the dialog so the payout callback can close the dialog
    // after a successful request.
    var withdrawing by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time the screen enters the composition, not on every
    // recomposition; the retry button below makes the same call.
    LaunchedEffect(Unit) { vm.loadEarnings(true) }

    val summary = data?.summary
    // A missing summary counts as 0 withdrawable, which also hides the request button further
    // down.
    val withdrawable = summary?.available ?: 0
    // Withdrawals count as on while no summary exists and whenever enabled is nonzero; only an
    // explicit 0 turns them off. For example, enabled 1 takes the button path and 0 shows the
    // warning text.
    val withdrawOn = summary == null || summary.enabled != 0

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.titleLarge) }
            Text("Earnings", style = MaterialTheme.typography.headlineMedium)
        }

        // Headline balance card.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(Modifier.padding(18.dp)) {
                Text(withdrawable.toString(), style = MaterialTheme.typography.displaySmall, color = brandViolet)
                Text("credits you can withdraw", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(4.dp))
                // The figure comes from available_cents as reported, not from multiplying credits
                // by a rate here.
                Text("About ${money(summary?.available_cents ?: 0, summary?.currency)} at the site's rate.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // The banner appears only while an error is held, and its retry reloads with the same
        // argument as the first load.
        error?.let {
            Spacer(Modifier.height(14.dp))
            ErrorBanner(it, onRetry = { vm.loadEarnings(true) })
        }

        Spacer(Modifier.height(18.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                InfoRow("Earned from tips and unlocks", summary?.earned?.toString() ?: "0")
                HorizontalDivider()
                InfoRow("Asked for already", summary?.reserved?.toString() ?: "0")
                HorizontalDivider()
                InfoRow("Withdrawals in review", summary?.pending?.toString() ?: "0")
                HorizontalDivider()
                InfoRow("Paid out", "${summary?.paid ?: 0} (${money(summary?.paid_cents ?: 0, summary?.currency)})")
                HorizontalDivider()
                // The balance prefers the summary, falls back to the member's own credit balance
                // when no summary arrived, and then falls back to 0.
                InfoRow("Credit balance now", summary?.balance?.toString() ?: me?.creditsBalance()?.toString() ?: "0")
                HorizontalDivider()
                // 100 is only this label's fallback when no summary exists; the dialog reads
                // min_credits from the summary it is given.
                InfoRow("Smallest withdrawal", "${summary?.min_credits ?: 100} credits")
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "A tip pays the member you tip. You can withdraw the credits you still hold, at " +
                "${money(summary?.cents_per_credit ?: 10, summary?.currency)} per credit. " +
                "The site reviews every request before it sends money.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(16.dp))
        // Order matters here: the disabled state wins over a positive balance, so a member holding
        // credits on a disabled site sees the warning, not the button.
        when {
            !withdrawOn -> Text(
                "Withdrawals are turned off on this site right now.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.error,
            )
            withdrawable > 0 -> PrimaryButton("Request a withdrawal", { withdrawing = true }, Modifier.fillMaxWidth())
            else -> Text(
                "Nothing to withdraw yet. Tips you receive and unlocks of your premium " +
                    "photos appear here.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        val earnings = data?.earnings ?: emptyList()
        if (earnings.isNotEmpty()) {
            Spacer(Modifier.height(22.dp))
            SectionTitle("What you earned")
            Spacer(Modifier.height(8.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    // Only the first twenty rows are drawn, in the order the data gives them. A
                    // divider goes between rows and never above the first one.
                    earnings.take(20).forEachIndexed { i, row ->
                        if (i > 0) HorizontalDivider()
                        InfoRow(earningLabel(row), "+${row.credits}")
                    }
                }
            }
        }

        val payouts = data?.payouts ?: emptyList()
        if (payouts.isNotEmpty()) {
            Spacer(Modifier.height(22.dp))
            SectionTitle("Withdrawals")
            Spacer(Modifier.height(8.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    payouts.take(20).forEachIndexed { i, row ->
                        if (i > 0) HorizontalDivider()
                        InfoRow(payoutLabel(row), payoutValue(row))
                    }
                }
            }
        }

        Spacer(Modifier.height(32.dp))
    }

    // Both the flag and a summary are needed. If a reload leaves no summary, the dialog leaves the
    // screen while withdrawing stays true, and it returns once a summary is back.
    if (withdrawing && summary != null) {
        val methods = data?.methods ?: emptyList()
        WithdrawDialog(
            summary = summary,
            methods = methods.ifEmpty { listOf("paypal", "bank") },
            onDismiss = { withdrawing = false },
            onSubmit = { amount, method, destination, onDone ->
                vm.requestPayout(amount, method, destination) { err ->
                    if (err == null) withdrawing = false
                    // onDone always runs, so the dialog clears its busy state and can show err.
                    // withdrawing is reset only on success, which keeps the dialog open for
                    // another try after a failure.
                    onDone(err)
                }
            },
        )
    }
}

/**
 * Collects an amount, a payout method and a destination, validates them against the summary, and
 * submits them through onSubmit. While busy, Cancel, outside taps and the confirm button do
 * nothing, so only one request is in flight at a time. The done callback passed to onSubmit clears
 * busy and shows any error text.
 */
@Composable
private fun WithdrawDialog(
    summary: EarningsSummary,
    methods: List<String>,
    onDismiss: () -> Unit,
    onSubmit: (amount: Int, method: String, destination: String, done: (String?) -> Unit) -> Unit,
) {
    // remember has no key, so these values last as long as the dialog stays composed and a summary
    // refresh does not reset what was typed. The amount starts prefilled with the full available
    // credits.
    var amount by remember { mutableStateOf(summary.available.toString()) }
    // Falls back to paypal if the list is empty, though the screen already substitutes a
    // two-method default.
    var method by remember { mutableStateOf(methods.firstOrNull() ?: "paypal") }
    var destination by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Blank text counts as 0, which then fails the minimum check. The input filter caps the text
    // at six digits, so toIntOrNull never overflows.
    val amountValue = amount.toIntOrNull() ?: 0

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                when {
                    // The checks run in this order and stop at the first failure: minimum, then
                    // available, then destination. With min 100 and available 250, typing 300
                    // gives the up-to-250 message and typing 50 gives the minimum message.
                    amountValue < summary.min_credits ->
                        problem = "The smallest withdrawal is ${summary.min_credits} credits."
                    amountValue > summary.available ->
                        problem = "You can withdraw up to ${summary.available} credits right now."
                    // A trimmed length below three is rejected, and the trimmed text is also what
                    // gets sent.
                    destination.trim().length < 3 ->
                        problem = "Enter the ${destinationLabel(method).lowercase()} to pay."
                    else -> {
                        // busy is set before onSubmit so that further taps are disabled until the
                        // callback comes back.
                        busy = true
                        problem = null
                        onSubmit(amountValue, method, destination.trim()) { err ->
                            busy = false
                            if (err != null) problem = err
                        }
                    }
                }
            }) { Text(if (busy) "Sending…" else "Request") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Withdraw credits") },
        text = {
            Column {
                Text(
                    "You can withdraw up to ${summary.available} credits, at least ${summary.min_credits}.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                BrandTextField(
                    value = amount,
                    onValueChange = { amount = it.filter { c -> c.isDigit() }.take(6); problem = null },
                    label = "Credits",
                    keyboardType = KeyboardType.Number,
                )
                Spacer(Modifier.height(10.dp))
                Text("Pay me by", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picking a chip also changes the destination field's label below, while the
                    // typed destination is kept.
                    methods.forEach { m ->
                        ChoiceChip(methodLabel(m), method == m, onClick = { method = m; problem = null })
                    }
                }
                Spacer(Modifier.height(10.dp))
                BrandTextField(
                    value = destination,
                    onValueChange = { destination = it; problem = null },
                    label = destinationLabel(method),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "This is where the site sends your money. It is reviewed first.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                problem?.let { Spacer(Modifier.height(10.dp)); ErrorBanner(it) }
            }
        },
    )
}

/**
 * Maps known method codes to display names. An unknown code is shown as is with its first letter
 * capitalised, so crypto becomes Crypto.
 */
private fun methodLabel(method: String): String = when (method) {
    "paypal" -> "PayPal"
    "bank" -> "Bank transfer"
    "whop" -> "Whop"
    else -> method.replaceFirstChar { it.uppercase() }
}

/**
 * Every method other than the two matched codes, including bank and any unknown code, asks for
 * bank account details.
 */
private fun destinationLabel(method: String): String = when (method) {
    "paypal" -> "PayPal email"
    "whop" -> "Whop user id (user_…)"
    else -> "Bank account details"
}

private fun earningLabel(row: EarningRow): String {
    // A blank or missing payer name reads as "a member".
    val from = row.payer_name?.takeIf { it.isNotBlank() } ?: "a member"
    // A null source is treated as a tip. Other unknown sources show their code with underscores
    // turned to spaces, so gift_card gives "gift card from a member".
    return when (row.source) {
        "tip" -> "Tip from $from"
        "media_unlock" -> "Photo unlock from $from"
        null -> "Tip from $from"
        else -> "${row.source.replace('_', ' ')} from $from"
    }
}

private fun payoutLabel(row: PayoutRow): String {
    // A null method is labelled as if it were paypal.
    val method = methodLabel(row.method ?: "paypal")
    // A null status reads as "in review", the same as pending, and unknown statuses show their raw
    // text.
    val status = when (row.status) {
        "pending" -> "in review"
        "approved" -> "approved"
        "paid" -> "paid"
        "declined" -> "declined"
        null -> "in review"
        else -> row.status
    }
    // For example, method bank with status paid gives "Bank transfer · paid".
    return "$method · $status"
}

/**
 * Each payout uses its own row's currency, so rows in different currencies each get their own
 * sign.
 */
private fun payoutValue(row: PayoutRow): String =
    "${money(row.amount_cents, row.currency)} (${row.credits} credits)"

/** Formats integer cents with the currency's symbol, or with its code when the symbol is unknown. */
internal fun money(cents: Int, currency: String?): String {
    // A null currency means dollars. The match ignores case, so EUR and eur both get €.
    val symbol = when (currency?.lowercase()) {
        null -> "$"
        "usd" -> "$"
        "eur" -> "€"
        "gbp" -> "£"
        "aud" -> "A$"
        "cad" -> "CA$"
        else -> ""
    }
    // Cents become a two-decimal amount, so 1234 becomes 12.34. String.format uses the default
    // locale, so the decimal mark follows the device.
    val whole = cents / 100.0
    val text = String.format("%.2f", whole)
    // Unknown codes are printed uppercased ahead of the number, so chf with 500 cents gives "CHF
    // 5.00".
    return if (symbol.isNotEmpty()) "$symbol$text" else "${(currency ?: "USD").uppercase()} $text"
}
