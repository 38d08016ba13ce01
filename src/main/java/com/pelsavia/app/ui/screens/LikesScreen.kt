/*
 * Builds the likes tab from three view-model flows: the received-likes feed, the list of profiles
 * the user has liked, and optional server counts. It starts a load on first composition and shows
 * a loading, error, empty or two-section grid state. Tapping a tile puts that card in local
 * spotlight state, which opens a bottom sheet. The sheet's buttons send a swipe through the view
 * model and then clear the spotlight. Two helpers pick the empty-state wording from the reconciled
 * counts, and LikeTile draws each grid cell.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.pelsavia.app.data.Card
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import com.pelsavia.app.ui.components.CenteredMessage
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.LoadingBox
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.ProfileCard

@Composable
fun LikesScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val feed by vm.likes.collectAsState()
    val sent by vm.likesSent.collectAsState()
    // Counts may be null until known, so every use below falls back to zero.
    val counts by vm.likesCounts.collectAsState()
    // A null spotlight means the bottom sheet is hidden; any non-null card opens it.
    var spotlight by remember { mutableStateOf<Card?>(null) }

    // Keyed on Unit, so this runs once each time the screen enters composition; the refresh button
    // and retry banner call loadLikes(true) instead.
    LaunchedEffect(Unit) { vm.loadLikes() }

    // The list is empty unless the feed is Loaded, so Loading, Failed and Empty all count zero
    // loaded items here.
    val liked = (feed as? Feed.Loaded)?.items.orEmpty()
    // Never report fewer than are actually loaded
    val receivedCount = maxOf(counts?.received ?: 0, liked.size)
    // The same rule applies to sent likes: counts.sent of 3 with 5 loaded gives 5, and null counts
    // give the list size.
    val sentCount = maxOf(counts?.sent ?: 0, sent.size)

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("Likes", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                // With 1 this reads "1 person has liked you"; with 0 it falls back to the generic
                // heading.
                Text(
                    if (receivedCount > 0) "$receivedCount ${if (receivedCount == 1) "person has" else "people have"} liked you"
                    else "People who liked you",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            TextButton(onClick = { vm.loadLikes(true) }) { Icon(Icons.Default.Refresh, null) }
        }

        // The sent list is drawn only in the Loaded branch, so in the Empty state sent likes show
        // up only as a number in the message text.
        when (val state = feed) {
            is Feed.Loading -> LoadingBox()
            is Feed.Failed -> Box(Modifier.padding(20.dp)) { ErrorBanner(state.message, onRetry = { vm.loadLikes(true) }) }
            is Feed.Empty -> CenteredMessage(
                emptyLikesTitle(receivedCount, sentCount),
                emptyLikesBody(receivedCount, sentCount),
            )
            is Feed.Loaded -> LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Section labels span the full row through maxLineSpan, so they sit above the
                // two-column tiles rather than in a cell.
                if (liked.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        SectionLabel("Liked you \u00b7 ${liked.size}")
                    }
                    // Keys carry a "received-" or "sent-" prefix because lazy grid keys must be
                    // unique, and one user_id could appear in both lists.
                    items(liked.size, key = { "received-${liked[it].user_id}" }) { i ->
                        LikeTile(liked[i]) { spotlight = liked[i] }
                    }
                }
                if (sent.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        SectionLabel("You liked \u00b7 ${sent.size}")
                    }
                    items(sent.size, key = { "sent-${sent[it].user_id}" }) { i ->
                        LikeTile(sent[i]) { spotlight = sent[i] }
                    }
                }
            }
        }
    }

    // The sheet lives outside the Column, so it overlays the whole screen; dismissing it by swipe
    // or scrim clears the spotlight.
    spotlight?.let { card ->
        ModalBottomSheet(onDismissRequest = { spotlight = null }) {
            Column(Modifier.padding(horizontal = 20.dp)) {
                // Width fills the sheet, and height is width divided by 0.78, so 312dp wide gives
                // 400dp tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.78f)
                        .clip(RoundedCornerShape(24.dp)),
                ) {
                    ProfileCard(card, Modifier.fillMaxSize())
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The spotlight is cleared right after the swipe call, so the sheet closes
                    // without waiting for any result. Sent-like cards get the same two buttons.
                    PrimaryButton("Not for me", onClick = {
                        vm.swipe(card, "pass")
                        spotlight = null
                    }, modifier = Modifier.weight(1f))
                    PrimaryButton("Like back", onClick = {
                        vm.swipe(card, "like")
                        spotlight = null
                    }, modifier = Modifier.weight(1f))
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
    )
}

/**
 * Checks run in order received, then sent, then neither: received 2 gives "2 likes, none waiting",
 * and received 0 with sent 4 gives "No likes back yet".
 */
private fun emptyLikesTitle(received: Int, sent: Int): String {
    if (received > 0) return "$received ${if (received == 1) "like" else "likes"}, none waiting"
    if (sent > 0) return "No likes back yet"
    return "No likes yet"
}

/**
 * Uses the same order as the title so the heading and body always describe the same case, e.g.
 * sent 1 gives "You've liked 1 person."
 */
private fun emptyLikesBody(received: Int, sent: Int): String {
    if (received > 0) {
        return "You've already answered every like you've had — anyone you liked back is in your matches. New likes will show up here."
    }
    if (sent > 0) {
        return "You've liked $sent ${if (sent == 1) "person" else "people"}. They'll appear here the moment they like you back."
    }
    return "When someone likes your profile they'll show up here. Keep your photos fresh — profiles with three or more photos get far more likes."
}

/**
 * Draws one clickable tile with a 0.72 width-to-height ratio. It stacks the first photo, a
 * darkening gradient and a name/detail block, so the white text stays readable over any photo.
 */
@Composable
internal fun LikeTile(card: Card, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.72f)
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
    ) {
        // With no images, only the surfaceVariant background shows behind the gradient and text.
        val photo = card.images().firstOrNull()
        if (photo != null) {
            AsyncImage(
                model = photo,
                contentDescription = "Photo of ${card.display_name}",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The gradient stays transparent over the top 55% and darkens to 72% black at the bottom
        // edge, where the text sits.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.55f to Color.Transparent,
                    1.0f to Color.Black.copy(alpha = 0.72f),
                )
            )
        )
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(12.dp)) {
            // A null age is dropped, so the line reads "Sam, 29" or just "Sam".
            Text(
                listOfNotNull(card.display_name, card.age?.toString()).joinToString(", "),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null or blank fields are skipped: gender "" with location "Leeds" gives "Leeds", and
            // both present gives "gender · location".
            val detail = listOfNotNull(
                card.gender?.takeIf { it.isNotBlank() },
                card.location?.takeIf { it.isNotBlank() },
            ).joinToString(" \u00b7 ")
            // When both fields are missing, the second line is omitted rather than drawn empty.
            if (detail.isNotBlank()) {
                Text(
                    detail,
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                )
            }
        }
    }
}
