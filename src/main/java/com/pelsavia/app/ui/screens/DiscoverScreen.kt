/*
 * Shows a deck of profile cards from the view model's feed and lets the user pass, like or
 * superlike the top card, either by dragging it or by tapping buttons. DiscoverScreen collects the
 * feed and like count, starts a load, and picks a view for each feed state. DiscoverDeck stacks
 * the next two cards behind the top one and hands button taps down as a pending action string.
 * SwipeCardHost owns the drag offsets, chooses an action from the drag distance or the pending
 * action, and animates the card away. Only after that animation does it report the action string
 * to vm.swipe.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Undo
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelsavia.app.data.Card
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import com.pelsavia.app.ui.components.CenteredMessage
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.LoadingBox
import com.pelsavia.app.ui.components.ProfileCard
import com.pelsavia.app.ui.theme.brandViolet
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun DiscoverScreen(
    vm: AppViewModel,
    modifier: Modifier = Modifier,
    onOpenProfile: (Card) -> Unit = {},
    onOpenSearch: () -> Unit = {},
) {
    val state by vm.discover.collectAsState()
    val remaining by vm.remainingLikes.collectAsState()
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition. The Refresh and retry paths call loadDiscover(true) instead.
    LaunchedEffect(Unit) { vm.loadDiscover() }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text("Discover", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text("People near you", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onOpenSearch) {
                    Icon(Icons.Outlined.Search, "Search")
                }
                Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
                    // A null remaining count shows the generic label rather than a number.
                    Text(
                        if (remaining != null) "$remaining likes left" else "Find matches",
                        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        // Binding the state to s lets each branch smart-cast it to read items or message.
        when (val s = state) {
            is Feed.Loading -> LoadingBox()
            is Feed.Loaded -> DiscoverDeck(s.items, { c, a -> vm.swipe(c, a) }, { vm.undoSwipe() }, onOpenProfile)
            is Feed.Empty -> CenteredMessage(
                "You're all caught up",
                "No more profiles to show right now. Widen your filters or check back later — new people join every day.",
                action = {
                    TextButton(onClick = { vm.loadDiscover(true) }) { Text("Refresh") }
                },
            )
            is Feed.Failed -> Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The retry callback reloads with the same argument as the Refresh button on the
                // empty state.
                ErrorBanner(s.message) { vm.loadDiscover(true) }
            }
        }
    }
}

@Composable
private fun DiscoverDeck(
    list: List<Card>,
    onSwipe: (Card, String) -> Unit,
    onUndo: () -> Unit,
    onOpenProfile: (Card) -> Unit = {},
) {
    // This is a one-shot channel from the buttons to SwipeCardHost. The host resets it to null
    // through onActionConsumed after reading it, so tapping the same button twice still changes
    // the key its LaunchedEffect watches.
    var pending by remember { mutableStateOf<String?>(null) } // action triggered from buttons
    // Null when the list is empty, and then no swipeable card is drawn.
    val top = list.firstOrNull()

    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // Background cards (next two) peek behind with stacking effect
            list.drop(1).take(2).forEachIndexed { i, c ->
                val scale = 1f - 0.04f * (i + 1)
                // These are drawn before the top card, so the Box stacks them underneath. For i =
                // 0, scale is 0.96 and alpha is 0.85; for i = 1, scale is 0.92 and alpha is 0.70.
                ProfileCard(
                    card = c,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            alpha = 0.85f - i * 0.15f
                        },
                )
            }
            // Drawn last so it sits above the background cards. When the list's first card
            // changes, the host's state keyed on user_id resets and the new card starts centred.
            top?.let {
                SwipeCardHost(
                    card = it,
                    action = pending,
                    onActionConsumed = { pending = null },
                    onSwiped = { a -> onSwipe(it, a) },
                    onOpenProfile = { onOpenProfile(it) },
                )
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The buttons only set pending; SwipeCardHost does the animation and reports the
            // swipe.
            DeckButton(discoverPassIcon, MaterialTheme.colorScheme.surface, { pending = "pass" })
            Spacer(Modifier.size(18.dp))
            // The superlike button is 52 dp across against the default 62 dp of the other two.
            DeckButton(discoverSuperLikeIcon, brandViolet, { pending = "superlike" }, 52)
            Spacer(Modifier.size(18.dp))
            DeckButton(discoverLikeIcon, Color(0xFFEC4899), { pending = "like" })
        }

        // Undo goes straight to the view model and does not pass through pending or the card
        // animation.
        TextButton(onClick = onUndo, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.Undo, null)
            Spacer(Modifier.size(6.dp))
            Text("Undo last swipe")
        }
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun DeckButton(
    icon: @Composable () -> Unit,
    background: Color,
    onClick: () -> Unit,
    size: Int = 62,
) {
    // clip comes before background and clickable, so both the fill and the touch area follow the
    // circle.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        icon()
    }
}

/**
 * Moves the card with the finger, tilts it, fades in stamps, and on release or a button action
 * flies it off screen before reporting the action.
 */
@Composable
private fun SwipeCardHost(
    card: Card,
    action: String?,
    onActionConsumed: () -> Unit,
    onSwiped: (String) -> Unit,
    onOpenProfile: () -> Unit = {},
) {
    val density = LocalDensity.current
    // Screen width converted to pixels, because the offsets and targets below are in pixels.
    val screenWidth = density.run { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    // Keyed on user_id so every new card starts at offset zero instead of inheriting the last
    // card's fly-out position.
    val offsetX = remember(card.user_id) { Animatable(0f) }
    val offsetY = remember(card.user_id) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // This guard keeps a drag release and a button tap from launching two fly-outs, and thus two
    // onSwiped calls, for one card.
    val animating = remember(card.user_id) { mutableStateOf(false) }
    // For example, a 1080 px wide screen gives a threshold of 302.4 px.
    val threshold = screenWidth * 0.28f

    fun flyOut(kind: String) {
        if (animating.value) return
        animating.value = true
        // On a 1080 px screen, like targets X = 1728 and pass targets X = -1728, both fully off
        // screen. Superlike animates X back to 0 so the card leaves straight upward.
        val targetX = when (kind) { "like" -> screenWidth * 1.6f;  "pass" -> -screenWidth * 1.6f;  else -> 0f }
        // Superlike targets Y = -1944 on a 1080 px screen; the other actions keep the current Y.
        val targetY = when (kind) { "superlike" -> -screenWidth * 1.8f;  else -> offsetY.value }
        scope.launch {
            // coroutineScope waits for both 420 ms animations to finish, so onSwiped fires only
            // after the card has left the screen.
            coroutineScope {
                launch { offsetX.animateTo(targetX, tween(420, easing = FastOutLinearInEasing)) }
                launch { offsetY.animateTo(targetY, tween(420, easing = FastOutLinearInEasing)) }
            }
            onSwiped(kind)
        }
    }

    // Buttons trigger a consume-state
    LaunchedEffect(action) {
        // A button action that arrives mid-animation is dropped, but it is still consumed so
        // pending returns to null.
        action?.let {
            if (!animating.value) flyOut(it)
            onActionConsumed()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                translationX = offsetX.value
                translationY = offsetY.value
                // The tilt is in degrees: a 450 px drag rotates the card by 10°.
                rotationZ = offsetX.value / 45f
            }
            .pointerInput(card.user_id) {
                detectDragGestures(
                    onDragEnd = {
                        when {
                            // Horizontal checks come first, so a diagonal drag past both
                            // thresholds counts as like or pass, not superlike.
                            offsetX.value > threshold -> flyOut("like")
                            offsetX.value < -threshold -> flyOut("pass")
                            offsetY.value < -threshold -> flyOut("superlike")
                            else -> scope.launch {
                                launch { offsetX.animateTo(0f) }
                                launch { offsetY.animateTo(0f) }
                            }
                        }
                    },
                ) { change, drag ->
                    change.consume()
                    // Each drag event snaps the offsets by its delta, so the card tracks the
                    // finger with no animation.
                    scope.launch {
                        offsetX.snapTo(offsetX.value + drag.x)
                        offsetY.snapTo(offsetY.value + drag.y)
                    }
                }
            },
    ) {
        ProfileCard(card, Modifier.fillMaxSize(), true, onOpenProfile)

        // Like / Nope / Super stamps that fade in as you drag
        val px = offsetX.value
        // Full opacity is reached at 1.1 × threshold. With a 302.4 px threshold that is 332.6 px;
        // a 151 px drag gives about 0.45.
        val showLike = (px / (threshold * 1.1f)).coerceIn(0f, 1f)
        val showNope = (-px / (threshold * 1.1f)).coerceIn(0f, 1f)
        val showSuper = (-offsetY.value / (threshold * 1.1f)).coerceIn(0f, 1f)

        // A stamp below 5 % visibility is not composed at all.
        if (showLike > 0.05f) {
            SwipeBadge("LIKE", Color(0xFFEC4899), Modifier.align(Alignment.TopStart).alpha(showLike))
        }
        if (showNope > 0.05f) {
            SwipeBadge("NOPE", MaterialTheme.colorScheme.onSurfaceVariant, Modifier.align(Alignment.TopEnd).alpha(showNope))
        }
        if (showSuper > 0.05f) {
            SwipeBadge("SUPER", brandViolet, Modifier.align(Alignment.BottomCenter).alpha(showSuper))
        }
    }
}

@Composable
private fun SwipeBadge(text: String, color: Color, modifier: Modifier = Modifier) {
    // The outer padding keeps the stamp off the card edges; the inner padding sits inside the
    // coloured pill around the text.
    Box(
        modifier
            .padding(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}
