/*
 * The Matches tab: every match as a row with the peer's photo and name, the last message and the
 * unread count; a tap opens the chat. Loads on entry and on Refresh.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import com.pelsavia.app.ui.components.CenteredMessage
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.LoadingBox
import com.pelsavia.app.ui.theme.brandViolet

@Composable
fun MatchesScreen(vm: AppViewModel, onOpen: (MatchSummary) -> Unit, modifier: Modifier = Modifier) {
    val matches by vm.matches.collectAsState()
    // Unforced, so coming back to the tab keeps a loaded list; Refresh and Retry force.
    LaunchedEffect(Unit) { vm.loadMatches() }

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Matches", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            TextButton(onClick = { vm.loadMatches(true) }, content = matchesRefreshLabel)
        }
        when (val state = matches) {
            is Feed.Loading -> LoadingBox()
            is Feed.Failed -> Box(Modifier.padding(20.dp)) { ErrorBanner(state.message, onRetry = { vm.loadMatches(true) }) }
            is Feed.Empty -> CenteredMessage(
                "No matches yet",
                "When you and someone both like each other, you'll find them here to start a chat.",
            )
            is Feed.Loaded -> LazyColumn(
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(state.items) { m -> MatchRow(m) { onOpen(m) } }
            }
        }
    }
}

@Composable
private fun MatchRow(match: MatchSummary, onClick: () -> Unit) {
    val name = match.profile?.display_name ?: "Match"
    // A photo-only message has no text to preview.
    val preview = match.last_message?.let { it.content.ifBlank { if (it.image_url != null) "Photo" else null } }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = match.profile?.firstImage(),
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                preview ?: "New match — say hello",
                style = MaterialTheme.typography.bodyMedium,
                color = if (match.unread_count > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (match.unread_count > 0) FontWeight.SemiBold else null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (match.unread_count > 0) {
            Spacer(Modifier.width(8.dp))
            Text(
                match.unread_count.toString(),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(brandViolet).padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}
