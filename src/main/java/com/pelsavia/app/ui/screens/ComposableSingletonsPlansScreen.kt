/*
 * Holds one reusable composable lambda that draws an auto-mirrored back-arrow icon with the
 * accessibility label Back.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val plansBackIcon: @Composable () -> Unit =
    @Composable {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
