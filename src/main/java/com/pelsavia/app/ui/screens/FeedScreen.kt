/*
 * The Feed tab: a header with Refresh, a composer (text, one optional photo from the system picker,
 * Post), then the posts drawn by FeedItemContent as PostCards. The screen owns three states that
 * FeedItemContent writes: the post whose comments sheet is open, the post being tipped, and the
 * composer's error (also used for failed deletes). The comments sheet and the tip dialog are drawn
 * over the list while their post is set.
 */
package com.pelsavia.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.pelsavia.app.data.FeedComment
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.Media
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.ChoiceChip
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.TipDialog
import com.pelsavia.app.ui.theme.brandViolet
import kotlinx.coroutines.launch

/**
 * Alias used for the getters below that supply fixed labels, icons and list items.
 */
private typealias FeedTexts = ComposableSingletonsFeedScreenKt

/**
 * Collects the feed and the signed-in member, then passes three shared states down to the list
 * content. This function only picks which list branch to draw per Feed state and overlays the
 * sheet and dialog.
 */
@Composable
fun FeedScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val feed by vm.feed.collectAsState()
    // me is used only for the balance shown in the tip dialog.
    val me by vm.me.collectAsState()
    // Plain MutableStates rather than delegates, because FeedItemContent writes them directly.
    val commentsFor = remember { mutableStateOf<FeedPost?>(null) }
    // While tipFor holds a post, the tip dialog is drawn; setting it back to null closes it.
    val tipFor = remember { mutableStateOf<FeedPost?>(null) }
    // This one state goes to both Composer and FeedItemContent, so a failed delete surfaces under
    // the composer at the top of the list.
    val composerError = remember { mutableStateOf<String?>(null) }

    // Runs once per entry; loadFeed itself skips the fetch once the feed has loaded.
    LaunchedEffect(Unit) { vm.loadFeed() }
    // A new list (any like, reaction or comment) builds a new content object, so every card reads
    // the current posts.
    val items = (feed as? Feed.Loaded)?.items.orEmpty()
    // Built with the shared states so its callbacks can open the sheet, start a tip or report an
    // error. items is empty unless the feed is Loaded.
    val content = remember(items) { FeedItemContent(items, vm, commentsFor, tipFor, composerError) }

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Feed", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // This refresh is forced, unlike the load on entry.
            TextButton(onClick = { vm.loadFeed(true) }, content = FeedTexts.getRefreshLabel())
        }
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The composer is always the first item, above the loading, empty, failure or post
            // items. Its fixed key gives it a stable identity among the post keys.
            item(key = "composer") { Composer(vm, composerError) }
            // There is one branch per Feed state, and only Loaded draws posts. Posts are keyed by
            // FeedPost.id through ItemKeyLookup, and each is drawn by calling content with the
            // item scope and the index.
            when (val state = feed) {
                is Feed.Loading -> item(content = FeedTexts.getLoadingItem())
                is Feed.Empty -> item(content = FeedTexts.getEmptyFeedItem())
                is Feed.Failed -> item { ErrorBanner(state.message, onRetry = { vm.loadFeed(true) }) }
                is Feed.Loaded -> items(items.size, key = ItemKeyLookup(FeedPost::id, items)) { content(this, it) }
            }
        }
    }

    // The sheet stays up while commentsFor holds a post. Closing or dismissing it clears that
    // state.
    commentsFor.value?.let { post -> CommentsSheet(vm, post, onClose = { commentsFor.value = null }) }

    // The balance falls back to 0 when me is not loaded or reports no balance. The tip goes to the
    // post's author by user_id. done is passed straight through, so the dialog handles the outcome
    // itself. A null author name shows as empty here, not "Member".
    tipFor.value?.let { post ->
        TipDialog(
            peerName = post.author_name.orEmpty(),
            balance = me?.creditsBalance() ?: 0,
            onDismiss = { tipFor.value = null },
            onSend = { amount, done -> vm.sendTip(post.user_id, amount, done) },
        )
    }
}

/** Text, an optional photo and Post; errors from posting and deleting show under it. */
@Composable
private fun Composer(vm: AppViewModel, error: MutableState<String?>) {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    // Raw bytes of the chosen photo, held in memory until it is posted or removed. null means a
    // text-only post.
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    // Sent together with photo. It falls back to JPEG when the content resolver cannot name a
    // type.
    var mime by remember { mutableStateOf("image/jpeg") }
    var posting by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reads the whole image at once and closes the stream. A thrown exception and a null
        // stream both leave bytes null.
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null) {
            error.value = "That photo could not be read from your device."
        } else {
            // A new pick replaces any earlier photo, so a post carries at most one. A successful
            // read also clears an earlier read error.
            photo = bytes
            mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            error.value = null
        }
    }

    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Multi-line input that starts at two lines tall.
            BrandTextField(text, { text = it }, "Share something", singleLine = false, minLines = 2)
            photo?.let {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        model = it,
                        contentDescription = "Attached photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
                    )
                    // Removing the photo leaves mime as it was; the next pick sets it again.
                    TextButton(onClick = { photo = null }, content = FeedTexts.getRemoveLabel())
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    content = FeedTexts.getAttachPhotoIcon(),
                )
                // Pushes Post to the right-hand end of the row.
                Spacer(Modifier.weight(1f))
                // A photo alone is a post too; sending twice is blocked until the reply comes.
                TextButton(
                    onClick = {
                        posting = true
                        error.value = null
                        vm.createPost(text, photo, mime) { err ->
                            posting = false
                            // On failure the text and photo stay so the member can retry. On
                            // success the composer is emptied.
                            error.value = err
                            if (err == null) { text = ""; photo = null }
                        }
                    },
                    enabled = !posting && (text.isNotBlank() || photo != null),
                    content = FeedTexts.getPostLabel(),
                )
            }
            // Shows composer and delete failures alike, since both write this state.
            error.value?.let { ErrorBanner(it) }
        }
    }
}

/**
 * A stateless card for one post. Every action is a callback, so the caller decides what like,
 * react, comments, tip and delete do. A null onTip hides the Tip button, and isMine alone decides
 * whether the delete icon appears.
 */
@Composable
fun PostCard(
    post: FeedPost,
    isMine: Boolean,
    onLike: () -> Unit,
    onReact: (String) -> Unit,
    onComments: () -> Unit,
    onTip: (() -> Unit)?,
    onDelete: () -> Unit,
) {
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(post.author_avatar, 40)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The author falls back to "Member". The verified badge needs
                        // author_verified to be exactly true.
                        Text(post.author_name ?: "Member", fontWeight = FontWeight.SemiBold)
                        if (post.author_verified == true) {
                            Spacer(Modifier.width(4.dp))
                            Icon(Icons.Filled.Verified, "Verified", tint = brandViolet, modifier = Modifier.size(16.dp))
                        }
                    }
                    // Only the extras the post carries, e.g. "feeling happy · at Leeds · Live".
                    val extras = listOfNotNull(
                        post.feeling?.takeIf { it.isNotBlank() }?.let { "feeling $it" },
                        post.check_in_location?.takeIf { it.isNotBlank() }?.let { "at $it" },
                        "Live".takeIf { post.is_live == true },
                    ).joinToString(" · ")
                    // When the post has none of the three extras, the line is left out entirely.
                    if (extras.isNotEmpty()) {
                        Text(extras, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                if (isMine) IconButton(onClick = onDelete, content = FeedTexts.getDeletePostIcon())
            }
            // Null or blank content draws nothing, not even the spacer above it.
            post.content?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodyLarge)
            }
            // images() already leaves out premium-locked media.
            post.images().forEach { url ->
                Spacer(Modifier.height(8.dp))
                // Each image is cropped to full width and capped at 320dp tall, over a
                // surfaceVariant background.
                AsyncImage(
                    model = url,
                    contentDescription = "Post photo",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                )
            }
            Spacer(Modifier.height(8.dp))
            // Reactions already on the post come first with their counts, then the quick choices
            // nobody has used yet; tapping any of them toggles this member's reaction.
            val counts = post.reactions.orEmpty()
            val mine = post.my_reactions.orEmpty()
            // If counts hold 🔥 with 2 and 👍 with 1, the row reads "🔥 2", "👍 1", then ❤️, 😂, 😮, 👏.
            // 🔥 is not repeated, because distinct keeps its first place. A chip is selected when
            // the emoji is in my_reactions.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (counts.keys + quickReactions).distinct().forEach { emoji ->
                    val n = counts[emoji] ?: 0
                    // A key whose count is 0 shows bare, like an unused quick choice.
                    ChoiceChip(if (n > 0) "$emoji $n" else emoji, emoji in mine) { onReact(emoji) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon, its description and its tint all follow user_liked. The count beside
                // it is likes_count exactly as sent.
                IconButton(onClick = onLike) {
                    Icon(
                        if (post.user_liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (post.user_liked) "Unlike" else "Like",
                        tint = if (post.user_liked) brandViolet else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(post.likes_count.toString())
                Spacer(Modifier.width(8.dp))
                // The label reads "Comments" for 0, "1 comment" for 1, and e.g. "5 comments"
                // otherwise. Tapping it opens the full thread.
                TextButton(onClick = onComments) {
                    Text(
                        when (post.comments_count) {
                            0 -> "Comments"
                            1 -> "1 comment"
                            else -> "${post.comments_count} comments"
                        },
                    )
                }
                Spacer(Modifier.weight(1f))
                // Tip is pushed to the row's end and shown only when onTip is supplied.
                onTip?.let { TextButton(onClick = it) { Text("Tip", color = brandViolet) } }
            }
            // The latest few comments; tapping them opens the whole thread.
            post.recent_comments.orEmpty().takeLast(3).forEach { c ->
                CommentRow(c, Modifier.clickable(onClick = onComments))
            }
        }
    }
}

/**
 * These quick choices follow the post's existing reactions, in this order.
 */
private val quickReactions = listOf("❤️", "😂", "😮", "🔥", "👏")

/**
 * Draws a circular, cropped image of size dp. With a null content description, accessibility
 * services skip it; both callers draw the name beside it.
 */
@Composable
private fun Avatar(url: String?, size: Int) {
    AsyncImage(
        model = Media.resolve(url),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
    )
}

/**
 * The modifier lets PostCard make preview rows tappable; the sheet passes none.
 */
@Composable
private fun CommentRow(comment: FeedComment, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Avatar(comment.author_avatar, 28)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(comment.author_name ?: "Member", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(comment.content, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The whole thread of one post, loaded on open and again after each comment added here. */
@Composable
private fun CommentsSheet(vm: AppViewModel, post: FeedPost, onClose: () -> Unit) {
    // Starts from the post's preview so the sheet is not blank while the thread loads.
    val comments = remember(post.id) { mutableStateOf(post.recent_comments.orEmpty()) }
    // text, sending and error are keyed on post.id, so opening another post's sheet starts with an
    // empty field and no error.
    var text by remember(post.id) { mutableStateOf("") }
    var sending by remember(post.id) { mutableStateOf(false) }
    var error by remember(post.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Fetches the full thread into comments once per post. The same loader runs again after each
    // successful add.
    LaunchedEffect(post.id) { loadComments(vm, post, comments) }

    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.padding(horizontal = 20.dp)) {
            // The sheet's title is drawn in the titleLarge style.
            ProvideTextStyle(MaterialTheme.typography.titleLarge, FeedTexts.getCommentsTitle())
            Spacer(Modifier.height(8.dp))
            // The thread scrolls on its own, capped at 360dp, so the input row stays visible under
            // long threads.
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // Shown only when both the preview and the loaded thread are empty.
                if (comments.value.isEmpty()) {
                    Text("No comments yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                comments.value.forEach { CommentRow(it) }
            }
            Spacer(Modifier.height(8.dp))
            BrandTextField(text, { text = it }, "Your comment", singleLine = false)
            error?.let { Spacer(Modifier.height(8.dp)); ErrorBanner(it) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Close calls the same onClose as dismissing the sheet.
                TextButton(onClick = onClose, content = FeedTexts.getCloseLabel())
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = {
                        sending = true
                        error = null
                        vm.addComment(post.id, text) { err ->
                            sending = false
                            // On failure the typed text stays for a retry. On success the field is
                            // cleared and the thread is reloaded in the sheet's scope, replacing
                            // the list.
                            error = err
                            if (err == null) {
                                text = ""
                                scope.launch { loadComments(vm, post, comments) }
                            }
                        }
                    },
                    enabled = !sending && text.isNotBlank(),
                    content = FeedTexts.getAddCommentLabel(),
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
