/*
 * Composable slot content for the credits screen, kept in top-level vals so every use shares one
 * lambda instance.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelsavia.app.ui.theme.brandViolet

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and contentDescription gives
 * accessibility services a spoken name.
 */
internal val creditsBackIcon: @Composable () -> Unit = {
  Icon(
    Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Back"
  )
}

internal val creditsEarningsLabel: @Composable RowScope.() -> Unit = {
  Text(
    "Earnings ›",
    color = brandViolet,
  )
}
