/*
 * Moves the vertical offset by the drag's y delta at once, with no animation: 10 plus 30 snaps to
 * 40.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

suspend fun dragOffsetY(offsetY: Animatable<Float, AnimationVector1D>, drag: Offset) {
    offsetY.snapTo(offsetY.value + drag.y)
}
