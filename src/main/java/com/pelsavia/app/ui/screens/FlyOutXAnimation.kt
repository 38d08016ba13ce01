/*
 * Animates the horizontal card offset to targetX with a 240 ms tween, and suspends until the
 * animation ends or is cancelled.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal class FlyOutXAnimation(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val targetX: Float
) {
    suspend operator fun invoke() {
        offsetX.animateTo(targetX, tween(240))
    }
}
