/*
 * Maps a tap on the upper arc of the chart ring to a gate and passes it to the current gate-info
 * callback.
 */
package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import hd.app.data.Mandala
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot

internal suspend fun PointerInputScope.handleTap(
    cy: Float,
    radius: Float,
    turn: Animatable<Float, AnimationVector1D>,
    onGateInfo: State<(Int) -> Unit>,
) {
    detectTapGestures { pos ->
        val dx = pos.x - size.width / 2f
        val dy = pos.y - cy.dp.toPx()
        val d = hypot(dx, dy)
        val lo = (radius - AMINO_END.value).dp.toPx()
        val hi = (radius + QUARTER_R.value).dp.toPx()
        // Taps nearer than the inner edge or beyond the outer edge of the ring band are ignored.
        if (d < lo || d > hi) return@detectTapGestures
        // The angle is zero straight up and grows clockwise; with turn at 10, a tap 11.25 degrees
        // right of top gives floor(10 - 2) = gate index 8.
        val ang = Math.toDegrees(atan2(dx, -dy).toDouble()).toFloat()
        // Only taps within 62 degrees either side of the top count.
        if (abs(ang) > 62f) return@detectTapGestures
        // 5.625 degrees per gate
        onGateInfo.value.invoke(Mandala.gateAt(floor(turn.value - ang / 5.625f).toInt()))
    }
}
