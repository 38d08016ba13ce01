/*
 * Gives the app one fixed light Material 3 colour scheme built around brandViolet as primary.
 * FluffyTheme wraps its content in MaterialTheme with that scheme, and any colour role not set
 * here keeps lightColorScheme's default.
 */
package com.pelsavia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The PelsaVia brand colour (the launcher background's violet). */
val brandViolet = Color(0xFF6A1B9A)

private val colors = lightColorScheme(
    primary = brandViolet,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEBDDF5),
    onPrimaryContainer = Color(0xFF2C0A40),
    secondary = Color(0xFF8E5BB0),
    background = Color(0xFFFCF8FF),
    surface = Color.White,
)

@Composable
fun FluffyTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
