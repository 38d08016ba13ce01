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
  private val `lambda-1`: @Composable () -> Unit =
      @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

  /**
   * The RowScope receiver means this text can only go where a row-scoped content slot is expected.
   * Search uses brandViolet, unlike Cancel below, which follows the theme's onSurfaceVariant.
   */
  private val `lambda-2`: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Search", color = brandViolet) }

  private val `lambda-3`: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant) }

  private val `lambda-4`: @Composable () -> Unit =
      @Composable { Text(text = "Submit an event") }

  fun `getLambda$_1680838773$app_release`() = `lambda-1`

  fun `getLambda$_67555002$app_release`() = `lambda-2`

  fun `getLambda$_483727581$app_release`() = `lambda-3`

  fun `getLambda$_1117343490$app_release`() = `lambda-4`
}
