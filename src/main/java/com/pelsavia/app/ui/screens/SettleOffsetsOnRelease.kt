/*
 * Runs the same concurrent settle as settleOffsets, but through animateOffsetXToRest and
 * animateOffsetYToRest, so both axes reach zero together about 180 ms later.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.settleOffsetsOnRelease(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    launch { animateOffsetXToRest(offsetX) }
    launch { animateOffsetYToRest(offsetY) }
}
