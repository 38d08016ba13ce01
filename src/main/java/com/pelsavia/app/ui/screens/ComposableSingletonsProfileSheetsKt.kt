/*
 * Holds fixed composable lambdas for the profile sheets: a back-arrow icon, two violet action
 * labels and the Bio ideas title, each created once and reused across compositions.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelsavia.app.ui.theme.brandViolet

/** Composable lambdas of the profile sheets that capture no state, held once for reuse. */
object ComposableSingletonsProfileSheetsKt {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the description that
     * accessibility services read out.
     */
    internal val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    internal val helpMeWriteLabel: @Composable (RowScope.() -> Unit) = { Text("Help me write one", color = brandViolet) }
    internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text("Close", color = brandViolet) }
    internal val bioIdeasTitle: @Composable (() -> Unit) = { Text("Bio ideas") }
}
