/*
 * Settles the turn value with zero initial velocity, as after a cancelled drag.
 */
package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleToZero(turn: Animatable<Float, AnimationVector1D>) {
    settle(turn, 0f)
}
