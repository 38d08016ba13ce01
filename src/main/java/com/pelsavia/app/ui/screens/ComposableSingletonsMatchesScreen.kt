/*
 * Holds one reusable RowScope composable lambda that renders the text Refresh inside a row-based
 * content slot.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val matchesRefreshLabel: @Composable RowScope.() -> Unit = { Text("Refresh") }
