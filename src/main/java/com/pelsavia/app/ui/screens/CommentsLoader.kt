/*
 * Fetches a post's comments from the view model and replaces the state's list only on success, so
 * a failed fetch keeps the old list.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelsavia.app.data.FeedComment
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.ui.AppViewModel

internal suspend fun loadComments(vm: AppViewModel, post: FeedPost, comments: MutableState<List<FeedComment>>) {
    vm.comments(post.id).onSuccess { comments.value = it }
}
