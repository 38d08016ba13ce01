/*
 * Moves the horizontal offset by the drag's x delta at once, with no animation: 40 plus -15 snaps
 * to 25.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

suspend fun dragOffsetX(offsetX: Animatable<Float, AnimationVector1D>, drag: Offset) {
    offsetX.snapTo(offsetX.value + drag.x)
}
