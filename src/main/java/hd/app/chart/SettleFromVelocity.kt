/*
 * Ends a drag by converting the horizontal release velocity from pixels per second to gates per
 * second and passing it to settle.
 */
package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.util.VelocityTracker

internal suspend fun settleFromVelocity(
    turn: Animatable<Float, AnimationVector1D>,
    tracker: VelocityTracker,
    perGate: Float,
) {
    val vxDegPerSec = tracker.calculateVelocity().x / perGate
    settle(turn, vxDegPerSec)
}
