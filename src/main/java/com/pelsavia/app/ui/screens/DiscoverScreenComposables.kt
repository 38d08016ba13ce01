/*
 * Composable slot content for the discover screen: the search icon, the Refresh label, the pass,
 * super-like and like swipe icons, and the undo control. Icons take no receiver so they fit icon
 * slots, while labels take RowScope so they fit a button's row content.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val discoverSearchIcon: @Composable () -> Unit = {
  Icon(
    Icons.Filled.Search,
    contentDescription = "Search members",
  )
}

internal val discoverRefreshLabel: @Composable RowScope.() -> Unit = {
  Text("Refresh")
}

/**
 * The tint is read from MaterialTheme when this composes, so it follows the active color scheme,
 * unlike the fixed white of the super-like and like icons.
 */
internal val discoverPassIcon: @Composable () -> Unit = {
  Icon(Icons.Filled.Close, contentDescription = "Pass",
    tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

internal val discoverSuperLikeIcon: @Composable () -> Unit = {
  Icon(Icons.Filled.Star, contentDescription = "Super like", tint = Color.White)
}

internal val discoverLikeIcon: @Composable () -> Unit = {
  Icon(Icons.Filled.Favorite, contentDescription = "Like", tint = Color.White)
}

internal val discoverUndoLabel: @Composable RowScope.() -> Unit = {
  Text(
    "↺  Undo last swipe",
    color = MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.labelLarge,
  )
}
