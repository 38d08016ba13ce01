/*
 * Holds fixed composable lambdas for the profile screen: a padded Premium badge, violet action
 * labels and the sign-out confirmation texts. Each value is built once when the object is first
 * used, so every composition that passes one as a slot gets the same instance. None captures
 * outside state; colours and typography from MaterialTheme are read when the lambda runs, so they
 * follow the current theme.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelsavia.app.ui.theme.brandViolet

/**
 * Composable lambdas of the profile screen that capture no state, held once
 * so every composition reuses the same instance.
 */
object ComposableSingletonsProfileScreenKt {
    /**
     * The padding of 10 dp on each side and 4 dp above and below is applied around the text
     * itself, so the label keeps its inset wherever the slot places it.
     */
    internal val premiumBadge: @Composable (() -> Unit) = { Text("Premium", style = MaterialTheme.typography.labelLarge, color = brandViolet, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) }
    internal val editProfileLabel: @Composable (RowScope.() -> Unit) = { Text("Edit profile ›", color = brandViolet) }
    internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text("Close", color = brandViolet) }
    internal val photoOrderTipsLabel: @Composable (() -> Unit) = { Text("Photo order tips") }
    internal val editDetailsLabel: @Composable (RowScope.() -> Unit) = { Text("Edit these details ›", color = brandViolet) }
    internal val changeFiltersLabel: @Composable (RowScope.() -> Unit) = { Text("Change filters", color = brandViolet) }
    /**
     * Uses the theme's error colour instead of brandViolet, which sets the sign-out action apart
     * from the other violet labels.
     */
    internal val signOutLabel: @Composable (RowScope.() -> Unit) = { Text("Sign out", color = MaterialTheme.colorScheme.error) }
    internal val signOutConfirmLabel: @Composable (RowScope.() -> Unit) = { Text("Sign out") }
    internal val signOutCancelLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    /**
     * Title and message take no RowScope receiver, unlike the button labels, so they fit slots
     * typed as plain composables.
     */
    internal val signOutTitle: @Composable (() -> Unit) = { Text("Sign out?") }
    internal val signOutText: @Composable (() -> Unit) = { Text("You'll need your password to sign back in.") }
}
