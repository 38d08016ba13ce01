/*
 * Member search: a query field that searches as the user types (the view model ignores queries
 * under two characters), the results as rows that open the member's card, and Clear.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.pelsavia.app.data.Card
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.CenteredMessage
import com.pelsavia.app.ui.components.ComposableSingletonsComponentsKt
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.LoadingBox

/**
 * Keeps no UI state of its own. The field shows the view model's searchQuery and passes each edit
 * to searchMembers. The body below depends only on that query and on the search Feed, so the
 * caller supplies navigation through onBack and onOpenCard.
 */
@Composable
fun SearchScreen(vm: AppViewModel, onBack: () -> Unit, onOpenCard: (Card) -> Unit) {
    // collectAsState recomposes the screen whenever the query flow emits, which keeps both the
    // field text and the empty-state wording current.
    val query by vm.searchQuery.collectAsState()
    // The search flow's Feed value picks which of the four bodies below is shown.
    val results by vm.search.collectAsState()

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Search", style = MaterialTheme.typography.headlineMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the field whatever width the row has left once the Clear button,
            // when present, is measured.
            BrandTextField(query, vm::searchMembers, "Search members", modifier = Modifier.weight(1f))
            // Clear shows for any non-empty query, including one of only spaces, even though the
            // Empty wording below trims it and treats it as too short.
            if (query.isNotEmpty()) TextButton(onClick = vm::clearSearch, content = ComposableSingletonsComponentsKt.clearSearchLabel)
        }
        // Binding results to r lets each branch smart-cast it, which the delegated property itself
        // would not allow. The Empty branch decides its wording from the trimmed query. For
        // example, " H " trims to "H" (length 1) and asks for two characters, while "Hana" gives
        // "No members match \"Hana\"". Retry on Failed reruns searchMembers with the current
        // query.
        when (val r = results) {
            is Feed.Loading -> LoadingBox()
            // Empty covers both "nothing typed yet" and "no one matched", told apart by the query.
            is Feed.Empty -> CenteredMessage(
                if (query.trim().length < 2) "Find members" else "No one found",
                if (query.trim().length < 2) "Type at least two characters to search."
                else "No members match \"${query.trim()}\".",
            )
            is Feed.Failed -> Box(Modifier.padding(vertical = 12.dp)) { ErrorBanner(r.message, onRetry = { vm.searchMembers(query) }) }
            is Feed.Loaded -> LazyColumn(
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Each row passes its own card to onOpenCard. No key is given, so rows are
                // identified by their position in the list.
                items(r.items) { card -> ResultRow(card) { onOpenCard(card) } }
            }
        }
    }
}

/** One result: round photo, "name, age" and the place. */
@Composable
private fun ResultRow(card: Card, onClick: () -> Unit) {
    // clickable comes before padding, so the tappable area includes the 8 dp of vertical padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Crop fills the 56 dp circle whatever the photo's shape. The surfaceVariant background
        // shows inside the circle wherever the image has not drawn.
        AsyncImage(
            model = card.firstImage(),
            contentDescription = card.display_name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            // The age is optional. An age of 27 gives "Hana, 26"-style text such as "Ana, 27", and
            // a null age leaves just the name.
            Text(card.display_name + (card.age?.let { ", $it" } ?: ""), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A null, empty or blank location adds no second line, so the row then shows only the
            // name.
            card.location?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
