/*
 * Holds two reusable composable lambdas: a back-arrow icon and a styled Premium member label.
 * Because each is a top-level value, callers always pass the same lambda instance instead of
 * creating a new one each time.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelsavia.app.ui.theme.brandViolet

internal val memberProfileBackIcon: @Composable () -> Unit =
    @Composable {
      // The auto-mirrored arrow flips in right-to-left layouts, and Back is the label that
      // accessibility services read.
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

internal val premiumMemberLabel: @Composable () -> Unit =
    @Composable {
      // The padding sits inside the text's own bounds, giving the violet label 12 dp on each side
      // and 6 dp above and below within its container.
      Text(
          text = "Premium member",
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
          color = brandViolet,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelLarge,
      )
    }
