/*
 * Slot content for the earnings screen: a back icon, a Cancel label and the withdrawal text.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val earningsBackIcon: @Composable () -> Unit = {
  Icon(
    Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Back",
  )
}

internal val earningsCancelLabel: @Composable RowScope.() -> Unit = {
  Text("Cancel")
}

/**
 * Unlike the Cancel label, this has no RowScope receiver, so it fits plain composable slots rather
 * than a button's row content.
 */
internal val earningsWithdrawalLabel: @Composable () -> Unit = {
  Text("Request a withdrawal")
}
