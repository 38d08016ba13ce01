/*
 * Returns both offsets to zero at the same time without suspending the caller, because each axis
 * animates in its own child coroutine of the receiver scope.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.settleOffsets(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    // With separate launches the two 180 ms tweens overlap, so both axes reach zero together.
    launch { offsetX.animateTo(0f, animationSpec = tween(180)) }
    launch { offsetY.animateTo(0f, animationSpec = tween(180)) }
}
