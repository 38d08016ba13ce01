/*
 * Renders the feed post at a list index as a PostCard and turns its buttons into view-model calls.
 * Comments and tips only record the post in commentsFor or tipFor, while delete errors are written
 * to composerError.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.ui.AppViewModel

class FeedItemContent(
    private val items: List<FeedPost>,
    private val vm: AppViewModel,
    private val commentsFor: MutableState<FeedPost?>,
    private val tipFor: MutableState<FeedPost?>,
    private val composerError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // A blank user_id never counts as the viewer's own post, even if myUserId is also blank.
        val isMine = p.user_id.isNotBlank() && p.user_id == vm.myUserId
        PostCard(
            post = p,
            isMine = isMine,
            onLike = remember(vm, p) {
                { vm.togglePostLike(p) }
            },
            onReact = remember(vm, p) {
                { emoji: String -> vm.reactToPost(p, emoji) }
            },
            onComments = remember(p) {
                { commentsFor.value = p }
            },
            onTip = if (p.author_tips == true && (p.user_id.isBlank() || p.user_id != vm.myUserId)) {
                // Tipping is offered only when author_tips is exactly true and the post is not the
                // viewer's own.
                remember(p) {
                    { tipFor.value = p }
                }
            } else null,
            onDelete = remember(vm, p) {
                {
                    // A null err means the delete succeeded, and any earlier error message is left
                    // in place.
                    vm.deletePost(p.id) { err -> if (err != null) composerError.value = err }
                }
            },
        )
    }
}
