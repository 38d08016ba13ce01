/*
 * Shows a scrollable list of events from the view model's event feed. Type chips and a city search
 * each reload that feed, and a dialog lets the user propose a new event. EventsScreen collects
 * vm.eventList as state and draws one of four feed states. Each loaded item becomes an EventCard,
 * whose place line and RSVP label come from the item's fields. The screen owns the filter, city
 * and dialog-visibility state. SubmitEventDialog owns its form state and reports through onSubmit,
 * whose completion callback closes the dialog on success and always clears the dialog's sending
 * flag.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelsavia.app.data.EventItem
import com.pelsavia.app.data.EventSubmitRequest
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.ChoiceChip
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import com.pelsavia.app.ui.theme.brandViolet

import kotlinx.coroutines.launch

@Composable
fun EventsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val feed by vm.eventList.collectAsState()
    // Holds one of three literal keys: "all", "in-person" or "online". Chip selection and the city
    // row's visibility compare against these exact strings, so a new key must match those
    // comparisons.
    var filter by remember { mutableStateOf("all") }
    var city by remember { mutableStateOf("") }
    // Kept here rather than inside the dialog so that the submit completion callback can close the
    // dialog.
    var showSubmit by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the screen enters composition and not on recomposition.
    // Later loads come only from the chips, Search and Retry, which pass the current filter and
    // city.
    LaunchedEffect(Unit) { vm.loadEvents() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
            Text("Events", style = MaterialTheme.typography.headlineMedium)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceChip("All", filter == "all") {
                // filter is set before the call, so loadEvents receives the newly chosen key, not
                // the previous one.
                filter = "all"; vm.loadEvents(filter, city, true)
            }
            ChoiceChip("In person", filter == "in-person") {
                filter = "in-person"; vm.loadEvents(filter, city, true)
            }
            ChoiceChip("Online", filter == "online") {
                filter = "online"; vm.loadEvents(filter, city, true)
            }
        }
        // Hides the city row for the online filter. Any typed city stays in state and is still
        // passed to loadEvents along with "online".
        if (filter != "online") {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                BrandTextField(city, { city = it }, "City", modifier = Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                // Search is the only way a typed city reaches the feed; editing the field alone
                // starts no load.
                TextButton(onClick = { vm.loadEvents(filter, city, true) }) { Text("Search") }
            }
        }

        Spacer(Modifier.height(18.dp))
        SectionTitle("Coming up")
        Spacer(Modifier.height(10.dp))
        // Binding feed to current lets the smart cast reach each state's message or items.
        when (val current = feed) {
            is Feed.Loading -> Note("Reading events…")
            is Feed.Empty -> Note("No events are listed yet. Submit one below and it will appear once the team approves it.")
            is Feed.Failed -> ErrorBanner(current.message, onRetry = { vm.loadEvents(filter, city, true) })
            is Feed.Loaded -> current.items.forEach { event ->
                EventCard(event, onRsvp = { scope.launch { rsvpEvent(vm, event) } })
                // Runs after every card, including the last, so the gap before the submit button
                // is 12dp plus the 12dp below.
                Spacer(Modifier.height(12.dp))
            }
        }

        Spacer(Modifier.height(12.dp))
        PrimaryButton("Submit an event", { showSubmit = true })
        Spacer(Modifier.height(32.dp))
    }

    if (showSubmit) {
        // On success, showSubmit becomes false and the dialog leaves composition, discarding its
        // remembered form fields. On failure, it stays open with the user's input intact.
        SubmitEventDialog(
            onDismiss = { showSubmit = false },
            onSubmit = { request, onDone ->
                vm.submitEvent(request) { error ->
                    if (error == null) showSubmit = false
                    // Runs on both outcomes so the dialog, while still shown, can re-enable Send
                    // and show or clear the error.
                    onDone(error)
                }
            },
        )
    }
}

@Composable
private fun Note(text: String) {
    // Muted body text used for the loading and empty feed states.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

@Composable
private fun EventCard(item: EventItem, onRsvp: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(item.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            // Precedence runs from online, to venue with city, to city alone. Example: venue "Park
            // Hall" with a blank city falls through to "Place to be announced", because a venue is
            // never shown without a city.
            val place = when {
                item.is_online -> "Online"
                !item.venue.isNullOrBlank() && !item.city.isNullOrBlank() -> "${item.venue} · ${item.city}"
                !item.city.isNullOrBlank() -> item.city
                else -> "Place to be announced"
            }
            // Puts the date text and the place on one violet line, joined by a middle dot.
            Text("${item.whenText()} · $place", color = brandViolet, style = MaterialTheme.typography.bodyMedium)
            // Shown only when non-null and not blank, so a whitespace-only description adds
            // neither text nor spacer.
            item.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider()
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the count take the leftover width, which pushes the RSVP button
                // to the row's end.
                Text(
                    pluralGoing(item.going_count),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // The label and colour follow im_going. The card never changes the flag itself, so
                // its look changes only when a new item is passed in.
                TextButton(onClick = onRsvp) {
                    Text(
                        if (item.im_going) "Cancel RSVP" else "RSVP",
                        color = if (item.im_going) MaterialTheme.colorScheme.onSurfaceVariant else brandViolet,
                    )
                }
            }
        }
    }
}

/**
 * Counts other than 0 and 1 take the plural branch. For example, 5 gives "5 people going".
 */
private fun pluralGoing(count: Int): String = when (count) {
    0 -> "Be the first to go"
    1 -> "1 person going"
    else -> "$count people going"
}

@Composable
private fun SubmitEventDialog(
    onDismiss: () -> Unit,
    onSubmit: (EventSubmitRequest, (String?) -> Unit) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var dateText by remember { mutableStateOf("") }
    var online by remember { mutableStateOf(false) }
    var city by remember { mutableStateOf("") }
    var venue by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Disables Send while a request is outstanding, so a quick second tap cannot send the same
    // event twice.
    var sending by remember { mutableStateOf(false) }
    // Holds the local validation message or the failure text returned through onSubmit; null hides
    // the banner.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Submit an event") },
        text = {
            Column(
                modifier = Modifier.height(400.dp).verticalScroll(rememberScrollState()),
            ) {
                BrandTextField(name, { name = it }, "Event name")
                Spacer(Modifier.height(10.dp))
                // The date is sent as trimmed raw text; nothing here parses or checks its format.
                BrandTextField(dateText, { dateText = it }, "Date and time", placeholder = "2027-02-14 19:00")
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChoiceChip("In person", !online) { online = false }
                    ChoiceChip("Online", online) { online = true }
                }
                // The in-person fields are only hidden when online is chosen. Values typed earlier
                // stay in state and are still sent in the request.
                if (!online) {
                    Spacer(Modifier.height(10.dp))
                    BrandTextField(city, { city = it }, "City")
                    Spacer(Modifier.height(10.dp))
                    BrandTextField(venue, { venue = it }, "Venue")
                }
                Spacer(Modifier.height(10.dp))
                BrandTextField(link, { link = it }, "Link", placeholder = "https://")
                Spacer(Modifier.height(10.dp))
                BrandTextField(description, { description = it }, "Description", singleLine = false, lines = 3)
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    ErrorBanner(it)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !sending,
                onClick = {
                    if (name.isBlank() || dateText.isBlank()) {
                        // Only the name and the date are required, and whitespace-only input
                        // counts as missing.
                        error = "Add an event name and a date."
                    } else {
                        sending = true
                        error = null
                        // Each optional field is trimmed and then turned into null when blank. For
                        // example, "  Park Hall " becomes "Park Hall" and "   " becomes null.
                        onSubmit(
                            EventSubmitRequest(
                                title = name.trim(),
                                description = description.trim().takeIf { it.isNotBlank() },
                                starts_at = dateText.trim(),
                                is_online = online,
                                city = city.trim().takeIf { it.isNotBlank() },
                                venue = venue.trim().takeIf { it.isNotBlank() },
                                external_url = link.trim().takeIf { it.isNotBlank() },
                            ),
                        ) { failure ->
                            sending = false
                            // A null failure means success and clears the banner. A message shows
                            // in the banner, and Send is enabled again for a retry.
                            error = failure
                        }
                    }
                },
            ) { Text(if (sending) "Sending…" else "Send", color = brandViolet) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

// Asks for the opposite of the card's current state: RSVP when not going, cancel when going.
private fun rsvpEvent(model: AppViewModel, item: EventItem) {
    model.rsvp(item.id, !item.im_going)
}
