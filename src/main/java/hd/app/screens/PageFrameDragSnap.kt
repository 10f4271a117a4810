/*
 * Moves the drag offset by d at once, keeping it between -width and 0.
 */
package hd.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun pageFrameDragSnap(drag: Animatable<Float, AnimationVector1D>, d: Float, width: Float) {
    drag.snapTo((drag.value + d).coerceIn(-width, 0f))
}
