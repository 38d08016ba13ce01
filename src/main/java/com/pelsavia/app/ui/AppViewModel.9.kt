/*
 * Keeps the feed in a state flow and one-off notices in a shared flow, and runs every repository
 * call in viewModelScope. Create, delete and comment actions report back through onDone: null on
 * success, a friendly message on failure. Likes and reactions edit the post in place at once, then
 * overwrite it with the server's values when the reply arrives. Errors from those two actions go
 * out as Notice events instead of callbacks.
 */
package com.pelsavia.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelsavia.app.data.FeedComment
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : ViewModel() {

    private val repo = Repo(app)
    private val _feed = MutableStateFlow<Feed<FeedPost>>(Feed.Loading)
    /**
     * The extra buffer of 8 lets the non-suspending tryEmit calls below hand off notices while
     * collectors lag, up to eight pending at a time.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 8)

    fun createPost(content: String, image: ByteArray?, mime: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // Content is trimmed before sending, and a successful post triggers a full
            // loadFeed(true) before onDone(null) is called.
            repo.createPost(content.trim(), image, mime)
                .onSuccess { loadFeed(true); onDone(null) }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    /** Removes a post and drops it from the loaded feed. */
    fun deletePost(postId: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            repo.deletePost(postId)
                .onSuccess {
                    // Only a Loaded feed is filtered; a feed in any other state is left as is, but
                    // onDone still reports success.
                    val current = _feed.value
                    if (current is Feed.Loaded) {
                        val filtered = current.items.filter { it.id != postId }
                        // Removing the last post switches to Empty, so the UI never holds a Loaded
                        // feed with no items.
                        _feed.value = if (filtered.isEmpty()) Feed.Empty else Feed.Loaded(filtered)
                    }
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }

    // ---- Post social: likes, reactions, comments ----

    /** Optimistically flips this account's like on a post, then settles to the server's count. */
    fun togglePostLike(post: FeedPost) {
        // Optimistic flip first.
        updatePost(post.id) {
            // Example: liked with 5 likes becomes unliked with 4; coerceAtLeast keeps a count of 0
            // from dropping to -1.
            if (it.user_liked) it.copy(user_liked = false, likes_count = (it.likes_count - 1).coerceAtLeast(0))
            else it.copy(user_liked = true, likes_count = it.likes_count + 1)
        }
        viewModelScope.launch {
            // On success both fields are replaced by the server's like state and count, whatever
            // the optimistic step set.
            repo.togglePostLike(post.id)
                .onSuccess { r ->
                    updatePost(post.id) { it.copy(user_liked = r.user_liked, likes_count = r.likes_count) }
                }
                .onFailure { _events.tryEmit(AppEvent.Notice(it.friendlyMessage())) }
        }
    }

    /** Toggles this account's chosen emoji reaction on a post with an optimistic swap. */
    fun reactToPost(post: FeedPost, emoji: String) {
        val mine = post.my_reactions ?: emptyList()
        // wasActive is read from the post passed in by the caller, not from the copy currently
        // held in the feed.
        val wasActive = emoji in mine
        // Optimistic counts map and mine list.
        val counts = (post.reactions ?: emptyMap()).toMutableMap()
        // Example: counts {a=1} with a already mine gives a=0, and filterValues below then removes
        // that key.
        counts[emoji] = ((counts[emoji] ?: 0) + (if (wasActive) -1 else 1)).coerceAtLeast(0)
        updatePost(post.id) {
            it.copy(
                reactions = counts.filterValues { v -> v > 0 },
                my_reactions = if (wasActive) mine.minus(emoji) else mine.plus(emoji),
            )
        }
        viewModelScope.launch {
            repo.reactToPost(post.id, emoji)
                .onSuccess { r ->
                    updatePost(post.id) { p ->
                        val serverCounts = r.reactions ?: p.reactions ?: emptyMap()
                        val mineNow = p.my_reactions ?: emptyList()
                        p.copy(
                            reactions = serverCounts,
                            my_reactions = if (r.active) mineNow.plus(emoji) else mineNow.minus(emoji),
                        )
                    }
                }
                .onFailure { _events.tryEmit(AppEvent.Notice(it.friendlyMessage())) }
        }
    }

    /** Loads the full comment thread for a post. */
    suspend fun comments(postId: String): Result<List<FeedComment>> =
        repo.postComments(postId).map { it.comments ?: emptyList() }

    /** Adds a comment, then folds the authoritative count + new preview into the post. */
    fun addComment(postId: String, text: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            repo.addComment(postId, text.trim())
                .onSuccess { r ->
                    val added = r.comment
                    updatePost(postId) { p ->
                        p.copy(
                            comments_count = r.comments_count ?: (p.comments_count + 1),
                            recent_comments = if (added != null) (p.recent_comments ?: emptyList()) + added
                            else p.recent_comments,
                        )
                    }
                    onDone(null)
                }
                .onFailure { onDone(it.friendlyMessage()) }
        }
    }
}
