/*
 * Keeps four composable lambdas, each built once in a private field: a back-arrow icon, Search and
 * Cancel labels, and a Submit an event text. Each getter returns the same stored lambda on every
 * call, so callers never rebuild them.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelsavia.app.ui.theme.brandViolet

internal object ComposableSingletonsEventsScreenKt {
  private val backIcon: @Composable () -> Unit =
      @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

  /**
   * The RowScope receiver means this text can only go where a row-scoped content slot is expected.
   * Search uses brandViolet, unlike Cancel below, which follows the theme's onSurfaceVariant.
   */
  private val searchLabel: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Search", color = brandViolet) }

  private val cancelLabel: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant) }

  private val submitEventTitle: @Composable () -> Unit =
      @Composable { Text(text = "Submit an event") }

  fun getBackIcon() = backIcon

  fun getSearchLabel() = searchLabel

  fun getCancelLabel() = cancelLabel

  fun getSubmitEventTitle() = submitEventTitle
}
