/*
 * Loads matches into the matches feed; an empty result becomes Empty and a failure becomes Failed
 * with a friendly message.
 */
package com.pelsavia.app.ui

import com.pelsavia.app.data.friendlyMessage

internal suspend fun AppViewModel.fetchMatches(force: Boolean) {
    // Without force, the previous feed stays visible until the result arrives.
    if (force) {
        _matches.value = Feed.Loading
    }

    val result = repo.matches()

    result.onSuccess { response ->
        val items = response.matches.orEmpty()
        _matches.value = if (items.isEmpty()) Feed.Empty else Feed.Loaded(items)
    }

    result.onFailure { error ->
        _matches.value = Feed.Failed(error.friendlyMessage())
    }
}
