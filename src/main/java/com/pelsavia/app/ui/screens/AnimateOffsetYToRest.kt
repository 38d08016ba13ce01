/*
 * Suspends the caller while the vertical offset eases back to zero over a 180 ms tween.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateOffsetYToRest(offsetY: Animatable<Float, AnimationVector1D>) {
    offsetY.animateTo(0f, animationSpec = tween(180))
}
