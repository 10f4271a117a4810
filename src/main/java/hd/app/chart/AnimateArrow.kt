/*
 * Springs the turn value from its nearest quarter position by QUARTER_GATES gates times dir, so
 * the sign of dir picks the direction.
 */
package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import hd.app.data.Mandala

internal suspend fun animateArrow(turn: Animatable<Float, AnimationVector1D>, dir: Int) {
    turn.animateTo(
        nearestQuarter(turn.value) + Mandala.QUARTER_GATES * dir,
        spring(dampingRatio = 0.9f, stiffness = 220f),
    )
}
