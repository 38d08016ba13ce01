/*
 * Keeps one row-scoped Refresh label in a private field, and its getter returns that same lambda
 * on every call.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLikesScreenKt {
  private val refreshLabel: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Refresh") }

  fun getRefreshLabel() = refreshLabel
}
