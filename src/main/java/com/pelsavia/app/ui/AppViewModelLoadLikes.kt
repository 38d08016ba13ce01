/*
 * Refreshes received likes, sent likes and counts from the repository into view model state.
 */
package com.pelsavia.app.ui

import com.pelsavia.app.data.friendlyMessage

internal suspend fun AppViewModel.fetchLikes(force: Boolean) {
    // A loaded list stays visible during a background refresh unless force is set.
    if (force || _likes.value !is Feed.Loaded) {
        _likes.value = Feed.Loading
    }

    val result = repo.likes()

    result.onSuccess { response ->
        val likedYou = response.likes.orEmpty()
        _likesSent.value = response.likes_sent.orEmpty()
        _likesCounts.value = response.counts
        // Sent likes alone still give Loaded, even when the received list is empty.
        _likes.value = if (likedYou.isEmpty() && _likesSent.value.isEmpty()) {
            Feed.Empty
        } else {
            Feed.Loaded(likedYou)
        }
    }

    result.onFailure { error ->
        _likes.value = Feed.Failed(error.friendlyMessage())
    }
}
