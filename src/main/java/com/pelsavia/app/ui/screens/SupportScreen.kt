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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import com.pelsavia.app.data.SupportTicket
import com.pelsavia.app.data.TicketCreateRequest
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.ChoiceChip
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import com.pelsavia.app.ui.theme.brandViolet

/**
 * Support tickets: list existing tickets (expand + reply), or open a new one.
 */
@Composable
fun SupportScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Each emission of vm.tickets recomposes the screen, and the when below picks one of four
    // layouts from its Feed state.
    val feed by vm.tickets.collectAsState()
    // This flag controls whether NewTicketDialog is in composition. Setting it to false drops the
    // dialog and its remembered fields, so every new dialog opens blank.
    var showNew by remember { mutableStateOf(false) }
    // Holds the id of the single ticket whose reply editor is open, or null. Because it holds one
    // id, at most one card is expanded at a time.
    var openReplyFor by remember { mutableStateOf<String?>(null) }
    var replyText by remember { mutableStateOf("") }
    // Every card receives this error, but only the expanded card renders it. It is cleared
    // whenever the expanded ticket changes, so it always belongs to openReplyFor's ticket.
    var replyError by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the load once when the screen enters composition, not on every
    // recomposition. The retry button in the Feed.Failed branch calls loadTickets(true) instead.
    LaunchedEffect(Unit) { vm.loadTickets() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Support", style = MaterialTheme.typography.headlineMedium)
        }
        Text(
            "Write to the team about your account, billing, safety or a bug. Replies appear under the ticket.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))

        SectionTitle("Your tickets")
        Spacer(Modifier.height(10.dp))
        // Binding feed to the local f lets the branches smart-cast and read f.message and f.items,
        // which a delegated property would not allow.
        when (val f = feed) {
            is Feed.Loading -> Text("Reading your tickets…", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            is Feed.Empty -> Text("No tickets yet. Use the button below to write to the team.", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            is Feed.Failed -> ErrorBanner(f.message, onRetry = { vm.loadTickets(true) })
            is Feed.Loaded -> f.items.forEach { ticket ->
                val expanded = openReplyFor == ticket.id
                // Sending ignores a blank draft without showing an error and sends the trimmed
                // text. On success the editor closes and the draft is cleared. On failure the
                // draft stays and the error is shown, so the user can send again. Collapsed cards
                // receive an empty replyText.
                TicketCard(
                    ticket = ticket,
                    expanded = expanded,
                    replyText = if (expanded) replyText else "",
                    replyError = replyError,
                    onToggleExpanded = {
                        // Toggling clears any draft reply and its error.
                        replyText = ""
                        replyError = null
                        openReplyFor = if (openReplyFor == ticket.id) null else ticket.id
                    },
                    onReplyChange = { replyText = it },
                    onSendReply = {
                        if (replyText.isBlank()) return@TicketCard
                        vm.replyTicket(ticket.id, replyText.trim()) { err ->
                            if (err == null) {
                                // All three are reset together, so the card goes back to its
                                // collapsed state with no stale draft or error.
                                replyText = ""; openReplyFor = null; replyError = null
                            } else replyError = err
                        }
                    },
                )
                // This gap follows every card, including the last one.
                Spacer(Modifier.height(12.dp))
            }
        }

        Spacer(Modifier.height(8.dp))
        // The button only sets the flag. The dialog itself is composed after the Column, outside
        // the scroll area.
        PrimaryButton("New ticket", onClick = { showNew = true })
        Spacer(Modifier.height(32.dp))
    }

    if (showNew) {
        // The list order sets the chip order, and its first entry becomes the dialog's default
        // category. The list must not be empty, because NewTicketDialog calls first() on it.
        NewTicketDialog(
            categories = listOf("account", "billing", "safety", "bug", "feature", "other"),
            onDismiss = { showNew = false },
            onCreate = { draft, done ->
                vm.createTicket(draft) { err ->
                    if (err == null) showNew = false
                    // done runs on both outcomes, so the dialog can clear its submitting flag or
                    // show err. On success showNew is already false, so the dialog leaves
                    // composition.
                    done(err)
                }
            },
        )
    }
}

/**
 * The card keeps no state of its own. SupportScreen owns the expansion and the draft, and every
 * change goes back through the callbacks.
 */
@Composable
private fun TicketCard(
    ticket: SupportTicket,
    expanded: Boolean,
    replyText: String,
    replyError: String?,
    onToggleExpanded: () -> Unit,
    onReplyChange: (String) -> Unit,
    onSendReply: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank subject falls back to "Ticket". The weight makes the subject fill the
                // remaining width, which keeps the status label at the right end.
                Text(
                    ticket.subject.ifBlank { "Ticket" },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // A null status shows as "open". The closed check below also treats null as not
                // closed, so such tickets accept replies.
                Text(ticket.status ?: "open", style = MaterialTheme.typography.labelLarge, color = brandViolet)
            }
            Spacer(Modifier.height(4.dp))
            // listOfNotNull drops missing fields, so no stray separator appears. With category
            // "billing", no priority and a created_at string, the line reads "billing · " followed
            // by the first ten characters of created_at.
            val meta = listOfNotNull(ticket.category, ticket.priority, ticket.created_at?.take(10)).joinToString(" · ")
            Text(meta, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

            // isNullOrBlank lets the compiler smart-cast description to non-null inside the block.
            if (!ticket.description.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(ticket.description, style = MaterialTheme.typography.bodyLarge)
            }
            // A null replies list is treated as empty, so neither the divider nor any reply is
            // drawn.
            val replies = ticket.replies.orEmpty()
            if (replies.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                HorizontalDivider()
                replies.forEach { reply ->
                    Spacer(Modifier.height(10.dp))
                    // is_admin decides both the author label and its color.
                    Text(
                        if (reply.is_admin) "PelsaVia team" else "You",
                        style = MaterialTheme.typography.labelLarge,
                        color = if (reply.is_admin) brandViolet else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(reply.message, style = MaterialTheme.typography.bodyLarge)
                }
            }

            // Only the exact status "closed" hides the reply controls. Any other value, including
            // null, keeps them visible.
            if (ticket.status != "closed") {
                Spacer(Modifier.height(6.dp))
                // The editor sits above the toggle button, which stays visible so the user can
                // close it.
                if (expanded) {
                    Spacer(Modifier.height(6.dp))
                    BrandTextField(replyText, onReplyChange, "Your reply", singleLine = false, minLines = 2)
                    if (replyError != null) {
                        Spacer(Modifier.height(8.dp))
                        ErrorBanner(replyError)
                    }
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("Send reply", onClick = onSendReply)
                }
                TextButton(onClick = onToggleExpanded) {
                    Text(if (expanded) "Close" else "Reply", color = brandViolet)
                }
            }
        }
    }
}

/**
 * The dialog holds its own form state. It reports a request through onCreate and waits for the
 * callback to learn the outcome.
 */
@Composable
private fun NewTicketDialog(
    categories: List<String>,
    onDismiss: () -> Unit,
    onCreate: (TicketCreateRequest, (String?) -> Unit) -> Unit,
) {
    var subject by remember { mutableStateOf("") }
    // first() throws on an empty list, so callers must pass at least one category.
    var category by remember { mutableStateOf(categories.first()) }
    var priority by remember { mutableStateOf("medium") }
    var description by remember { mutableStateOf("") }
    // While this is true, the Send button is disabled, which blocks a second request until
    // onCreate's callback resets it.
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Send first checks that neither subject nor description is blank. It then sets submitting,
    // clears the error, and sends the trimmed subject and description with the chosen category and
    // priority. The callback sets submitting back to false and shows any error it receives.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New ticket") },
        text = {
            Column(modifier = Modifier.height(420.dp).verticalScroll(rememberScrollState())) {
                BrandTextField(subject, { subject = it }, "Subject")
                Spacer(Modifier.height(10.dp))
                Text("Category", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // chunked(3) lays the chips out in rows of three. Six categories give two full
                    // rows, while seven would give a third row holding one chip.
                    categories.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { c -> ChoiceChip(c, category == c) { category = c } }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("Priority", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The priorities are fixed here. The default "medium" set above must be one of
                    // them for a chip to start selected.
                    listOf("low", "medium", "high", "urgent").forEach { p ->
                        ChoiceChip(p, priority == p) { priority = p }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Both fields must hold non-blank text before Send builds a request. Otherwise the
                // dialog shows its own error instead of calling onCreate.
                BrandTextField(description, { description = it }, "What happened?", singleLine = false, minLines = 4)
                // The !! is needed because error is a delegated property, which the compiler will
                // not smart-cast after the null check.
                if (error != null) { Spacer(Modifier.height(10.dp)); ErrorBanner(error!!) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !submitting,
                onClick = {
                    if (subject.isBlank() || description.isBlank()) { error = "Add a subject and a description."; return@TextButton }
                    submitting = true; error = null
                    onCreate(TicketCreateRequest(subject.trim(), category, priority, description.trim())) { err ->
                        submitting = false; error = err
                    }
                },
            ) { Text(if (submitting) "Sending…" else "Send", color = brandViolet) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
