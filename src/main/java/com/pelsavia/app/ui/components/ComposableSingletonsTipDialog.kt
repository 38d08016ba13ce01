/*
 * Keeps the tip dialog's button labels as stored composable lambdas that are shared across uses.
 */
package com.pelsavia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTipDialogKt {
    /**
     * Has no RowScope receiver, unlike the Cancel label, so it fits a content slot that is not a
     * row.
     */
    val sendTipTitle: @Composable (() -> Unit) = { Text("Send a tip") }
    val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
}
