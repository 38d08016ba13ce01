/*
 * Holds button-label composable lambdas as stored values, so each use passes the same instance
 * rather than building a new one.
 */
package com.pelsavia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelsavia.app.ui.theme.brandViolet

internal object ComposableSingletonsComponentsKt {
    val clearLabel: @Composable (RowScope.() -> Unit) = { Text("Clear") }
    /**
     * Differs from the plain Clear label above by using the brand color and the large label style.
     */
    val clearSearchLabel: @Composable (RowScope.() -> Unit) = { Text("Clear", color = brandViolet, style = MaterialTheme.typography.labelLarge) }
    val retryLabel: @Composable (RowScope.() -> Unit) = { Text("Retry") }
    val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
}
