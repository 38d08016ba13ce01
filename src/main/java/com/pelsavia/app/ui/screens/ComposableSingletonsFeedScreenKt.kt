/*
 * Keeps ten composable lambdas, each built once in a private field and returned unchanged by its
 * getter, so every call shares one instance. They cover row-scoped labels (Refresh, Remove, Post,
 * Add a comment, Close), icons for attaching a photo and deleting a post, and a Comments title.
 * Two more are lazy-list items: a loading placeholder and an empty-feed message. Colors come
 * either from brandViolet or from the current MaterialTheme, which is read only when the lambda
 * runs.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsavia.app.ui.components.CenteredMessage
import com.pelsavia.app.ui.components.LoadingBox
import com.pelsavia.app.ui.theme.brandViolet

internal object ComposableSingletonsFeedScreenKt {
  private val refreshLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("Refresh") }

  private val removeLabel: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Remove") }

  /**
   * Tinting with brandViolet overrides the Icon's default content color, and the content
   * description is what accessibility services read out.
   */
  private val attachPhotoIcon: @Composable () -> Unit =
      @Composable { Icon(imageVector = Icons.Filled.AddPhotoAlternate, contentDescription = "Attach a photo", tint = brandViolet) }

  private val postLabel: @Composable RowScope.() -> Unit =
      @Composable { Text(
          text = "Post",
          color = brandViolet,
          fontWeight = FontWeight.SemiBold,
      ) }

  /**
   * The LazyItemScope receiver lets this lambda and the next one serve as list item content. The
   * fixed 240dp height gives the loading box a set size inside the list.
   */
  private val loadingItem: @Composable LazyItemScope.() -> Unit =
      @Composable { LoadingBox(modifier = Modifier.height(240.dp)) }

  private val emptyFeedItem: @Composable LazyItemScope.() -> Unit =
      @Composable { CenteredMessage(title = "The feed is quiet", message = "No posts yet. Say hello — the first post always gets the most replies.") }

  /**
   * Tinted with the theme's onSurfaceVariant, so the delete icon follows the active color scheme.
   */
  private val deletePostIcon: @Composable () -> Unit =
      @Composable { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Delete post", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

  private val addCommentLabel: @Composable RowScope.() -> Unit =
      @Composable { Text(
          text = "Add a comment",
          color = brandViolet,
          style = MaterialTheme.typography.bodyMedium,
      ) }

  private val closeLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("Close") }

  private val commentsTitle: @Composable () -> Unit =
      @Composable { Text("Comments") }

  fun getRefreshLabel() = refreshLabel

  fun getRemoveLabel() = removeLabel

  fun getAttachPhotoIcon() = attachPhotoIcon

  fun getPostLabel() = postLabel

  fun getLoadingItem() = loadingItem

  fun getEmptyFeedItem() = emptyFeedItem

  fun getDeletePostIcon() = deletePostIcon

  fun getAddCommentLabel() = addCommentLabel

  fun getCloseLabel() = closeLabel

  fun getCommentsTitle() = commentsTitle
}
