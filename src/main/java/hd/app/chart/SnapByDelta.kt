/*
 * Moves the turn value instantly by a drag delta, converted from pixels to gates.
 */
package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapByDelta(turn: Animatable<Float, AnimationVector1D>, dx: Float, perGate: Float) {
    turn.snapTo(turn.value + dx / perGate)
}
