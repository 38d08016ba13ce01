/*
 * Composable slot content for the diagnostics screen: a back-arrow icon and a Refresh label, kept
 * in top-level vals so every use shares one lambda instance.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val diagnosticsBackIcon: @Composable () -> Unit = {
  Icon(
    Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Back"
  )
}

internal val diagnosticsRefreshLabel: @Composable RowScope.() -> Unit = {
  Text("Refresh")
}
