/*
 * Starts the horizontal and vertical fly-out animations as two concurrent coroutines in the given
 * scope.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FlyOutLaunch(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val targetX: Float,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val targetY: Float
) {
    fun launchIn(scope: CoroutineScope): Job {
        scope.launch { FlyOutXAnimation(offsetX, targetX)() }
        // Only the Y job is returned, so joining it does not wait on the X animation, though both
        // tweens last 240 ms.
        return scope.launch { FlyOutYAnimation(offsetY, targetY)() }
    }
}
