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

/**
 * Keeps lint from flagging the numeric property names and the object name.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsComponentsKt {
    val lambda1627331986: @Composable (RowScope.() -> Unit) = { Text("Clear") }
    /**
     * Differs from the plain Clear label above by using the brand color and the large label style.
     */
    val lambda374736081: @Composable (RowScope.() -> Unit) = { Text("Clear", color = brandViolet, style = MaterialTheme.typography.labelLarge) }
    val lambda661529593: @Composable (RowScope.() -> Unit) = { Text("Retry") }
    val lambda2053886484: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
}
