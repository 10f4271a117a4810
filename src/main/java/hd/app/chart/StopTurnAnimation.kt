/*
 * Halts any animation running on turn, leaving it at its current value.
 */
package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun stopTurnAnimation(turn: Animatable<Float, AnimationVector1D>) {
    turn.stop()
}
