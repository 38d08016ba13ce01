/*
 * Turns a drag on a swipe card into a swipe decision or a return. Each drag step moves both
 * offsets through launched coroutines. On release, handleDragEnd checks the final offsets against
 * threshold and either passes a "superlike", "like" or "pass" label to flyOut or launches
 * settleOffsetsOnRelease. A cancelled drag goes to settleOffsets.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class SwipeCardDragHandler(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val threshold: Float,
    private val scope: CoroutineScope,
    private val screenWidth: Float,
    private val animating: MutableState<Boolean>,
    private val onSwiped: (String) -> Unit
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // Consuming each change keeps other pointer handlers from acting on the same drag, and the
        // X and Y updates run in separate coroutines.
        detectDragGestures(
            onDragEnd = { handleDragEnd() },
            onDragCancel = { scope.settleOffsets(offsetX, offsetY) },
            onDrag = { change, offset ->
                change.consume()
                scope.launch { dragOffsetX(offsetX, offset) }
                scope.launch { dragOffsetY(offsetY, offset) }
            }
        )
    }

    private fun handleDragEnd() {
        val x = offsetX.value
        val y = offsetY.value
        val negThreshold = -threshold

        // An upward drag that outweighs the horizontal one counts as a superlike
        when {
            // Superlike is tested first, so with threshold 100 a release at x=150, y=-200 is a
            // superlike, while x=150, y=-120 is a like.
            y < negThreshold && abs(y) > abs(x) -> {
                flyOut("superlike")
            }
            x > threshold -> {
                flyOut("like")
            }
            x < negThreshold -> {
                flyOut("pass")
            }
            else -> scope.settleOffsetsOnRelease(offsetX, offsetY)
        }
    }

    // Flies the card off screen (like right, pass left, superlike up) and reports the action once
    // it has left; the animating flag keeps a second release from flying it out twice.
    private fun flyOut(kind: String) {
        if (animating.value) return
        animating.value = true
        val targetX = when (kind) { "like" -> screenWidth * 1.6f; "pass" -> -screenWidth * 1.6f; else -> 0f }
        val targetY = if (kind == "superlike") -screenWidth * 1.8f else offsetY.value
        scope.launch {
            FlyOutLaunch(offsetX, targetX, offsetY, targetY).launchIn(scope).join()
            onSwiped(kind)
        }
    }
}
