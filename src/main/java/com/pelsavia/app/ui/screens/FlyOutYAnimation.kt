/*
 * Animates the vertical card offset to targetY with a 240 ms tween, and suspends until the
 * animation ends or is cancelled.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal class FlyOutYAnimation(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val targetY: Float
) {
    suspend operator fun invoke() {
        offsetY.animateTo(targetY, tween(240))
    }
}
