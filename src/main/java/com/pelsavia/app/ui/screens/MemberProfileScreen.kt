/*
 * Renders a scrollable profile page for one Card, taking the compatibility map and the signed-in
 * user from AppViewModel as collected state. When the screen opens it asks the view model to load
 * a compatibility score for the card's user_id. The match panel therefore stays hidden until that
 * map gains an entry. The photo carousel, details and interests come straight from Card fields,
 * and null or blank fields hide their pieces. A local showTip flag opens TipDialog, which passes
 * the chosen amount and a completion callback on to vm.sendTip.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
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
import com.pelsavia.app.ui.components.InfoRow
import com.pelsavia.app.ui.components.InterestChip
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import com.pelsavia.app.ui.components.TipDialog
import com.pelsavia.app.ui.theme.brandViolet

/** A member's profile: photo carousel + distance, bio, details and a match %. */
@Composable
fun MemberProfileScreen(vm: AppViewModel, card: Card, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val images = card.images()
    // The page count is kept at one or more so the pager state is always valid; with zero images
    // it reports one page, but the pager is not drawn in that case.
    val pagerState = rememberPagerState { images.size.coerceAtLeast(1) }
    val compatibility by vm.compatibility.collectAsState()
    // Stays null until loadCompatibility puts an entry for this user_id into the map, so the match
    // section only appears after that load finishes.
    val score = compatibility[card.user_id]
    val me by vm.me.collectAsState()
    // Held with remember, so it survives recomposition; the dialog is drawn only while it is true.
    var showTip by remember { mutableStateOf(false) }

    // Load how compatible we are, when this screen opens.
    LaunchedEffect(card.user_id) { vm.loadCompatibility(card.user_id) }

    // Padding is applied after verticalScroll, so the side insets sit inside the scrolling content
    // and move with it.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") }
            // A blank name falls back to "Profile" here, while the photo overlay below shows
            // display_name unchanged.
            Text(card.display_name.ifBlank { "Profile" }, style = MaterialTheme.typography.headlineMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // --- Photo carousel with overlaid name / age / distance ---
        Box(Modifier.fillMaxWidth().aspectRatio(0.82f).clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)) {
            // With no photos, a tinted placeholder fills the frame instead of the pager, and the
            // scrim and name overlay are still drawn over it.
            if (images.isEmpty()) {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer), Alignment.Center) {
                    Text("💜", style = MaterialTheme.typography.displaySmall)
                }
            } else {
                // Pages are indexed straight into images, which is in range because the pager
                // count equals images.size whenever this branch runs.
                HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
                    AsyncImage(images[page], "Photo of ${card.display_name}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            // gradient scrim
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.6f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.65f))
            ))
            // name + distance pinned to the bottom
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(card.display_name, color = Color.White, style = MaterialTheme.typography.titleLarge,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A null age is skipped. The two leading spaces separate it from the name in
                    // the same row.
                    card.age?.let { Text("  $it", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.titleLarge) }
                    // Compared with true so that both null and false count as unverified.
                    if (card.is_verified == true) {
                        Spacer(Modifier.size(6.dp))
                        Icon(Icons.Filled.Verified, "Verified", Modifier.size(20.dp), tint = Color(0xFF7DD3FC))
                    }
                }
                // Distance wins over location. It is rounded to whole kilometres, so 3.6 becomes
                // "4 km away". Without a distance, a non-blank location is used, and otherwise
                // place is null.
                val place = card.distance_km?.let { "%.0f km away".format(it) } ?: card.location?.takeIf { it.isNotBlank() }
                if (!place.isNullOrBlank()) {
                    Text(place, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge)
                }
            }
            // page dots
            if (images.size > 1) {
                // The dots are drawn only when there is more than one photo, so a single image
                // shows no indicator.
                Row(Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    for (i in images.indices) {
                        // The current page's dot is larger and brighter. Because it reads
                        // pagerState.currentPage, the dots recompose as the user swipes.
                        Box(Modifier.size(if (i == pagerState.currentPage) 8.dp else 6.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = if (i == pagerState.currentPage) 0.95f else 0.45f)))
                    }
                }
            }
        }

        // --- Send a tip (only when the member has tips enabled) ---
        if (card.tips_enabled == true) {
            Spacer(Modifier.height(14.dp))
            // The button only sets the flag. The dialog itself is drawn after the Column, not
            // inside the scrolling content.
            PrimaryButton("Send a tip", { showTip = true }, Modifier.fillMaxWidth())
        }

        // --- Compatibility ---
        score?.let {
            Spacer(Modifier.height(20.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                Column(Modifier.padding(16.dp)) {
                    // The score is printed as given with a percent sign, and the reason line
                    // appears only when it is non-blank.
                    Text("${it.score}% match", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = brandViolet)
                    if (!it.reason.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(it.reason, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // --- About ---
        if (!card.bio.isNullOrBlank()) {
            Spacer(Modifier.height(20.dp)); SectionTitle("About")
            Spacer(Modifier.height(8.dp))
            // Shown only when bio is non-blank, so no empty card appears under the About title.
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Text(card.bio, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyLarge)
            }
        }

        // --- Details ---
        Spacer(Modifier.height(20.dp)); SectionTitle("Details")
        Spacer(Modifier.height(8.dp))
        // Details is always shown, even when every field is null; each InfoRow receives the
        // nullable value as it is.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                InfoRow("Age", card.age?.toString())
                InfoRow("Gender", card.gender)
                // The divider separates age and gender from the lifestyle and background rows
                // below it.
                HorizontalDivider()
                InfoRow("Lives in", card.location)
                InfoRow("Job", card.job_title)
                InfoRow("Education", card.education)
                InfoRow("Height", card.height)
                InfoRow("Smoking", card.smoking)
                InfoRow("Drinking", card.drinking)
            }
        }

        // --- Interests ---
        val interests = card.interests.orEmpty()
        if (interests.isNotEmpty()) {
            Spacer(Modifier.height(20.dp)); SectionTitle("Interests")
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Interests are split into fixed rows of up to three chips, so 7 interests make
                // rows of 3, 3 and 1. Rows are not reflowed by available width.
                interests.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { InterestChip(it) }
                    }
                }
            }
        }

        // Premium badge
        if (card.is_premium == true) {
            Spacer(Modifier.height(20.dp))
            // The corner size of 50 is a percentage, which gives the badge a pill shape.
            Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("✨ Premium member", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = brandViolet)
                }
            }
        }

        // Adds trailing space so the last section is not flush with the end of the scroll.
        Spacer(Modifier.height(28.dp))
    }

    if (showTip) {
        // The balance defaults to 0 when me has not loaded or the balance call gives null. The
        // dismiss lambda clears the flag, and the submit lambda forwards the amount and onDone to
        // vm.sendTip for this card's user_id.
        TipDialog(card.display_name, me?.creditsBalance() ?: 0, { showTip = false }) { amount, onDone ->
            vm.sendTip(card.user_id, amount, onDone)
        }
    }
}
