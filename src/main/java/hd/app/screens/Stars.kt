/*
 * Draws a star field projected around a focus point, moving each star in depth by speed times the
 * frame interval. Every star keeps a position in [-1, 1] on both axes and a depth between 0.05 and
 * 1, and dividing by depth spreads near stars outward. The time of the previous call is kept, so
 * draw should run once per frame with growing time.
 */
package hd.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.util.Random
import kotlin.math.abs

// A star field around a focus point: stars stream toward the viewer at the given speed and
// stand still when it is zero.
class Stars(private val n: Int = 80) {
    private val random = Random(5)
    private val xs = FloatArray(n) { random.nextFloat() * 2f - 1f }
    private val ys = FloatArray(n) { random.nextFloat() * 2f - 1f }
    private val zs = FloatArray(n) { 0.06f + 0.94f * random.nextFloat() }
    private val tone = IntArray(n) { random.nextInt(5) }
    private var last = 0f

    fun draw(scope: DrawScope, time: Float, speed: Float, focus: Offset, alpha: Float, dp: Float) {
        // Clamped so a long pause advances at most 0.08 seconds and a backward time step moves
        // nothing.
        val dt = (time - last).coerceIn(0f, 0.08f)
        last = time
        val extent = scope.size.maxDimension * 0.34f
        val trail = abs(speed) * 0.05f // streaks only while moving fast enough
        val dark = HomeInk.dark
        for (i in 0 until n) {
            var z = zs[i] - speed * dt
            // A star passing the near limit respawns far at a new position; with negative speed,
            // one passing depth 1 returns near.
            if (z < 0.05f) { xs[i] = random.nextFloat() * 2f - 1f ; ys[i] = random.nextFloat() * 2f - 1f; z = 1f }
            if (z > 1f) { xs[i] = random.nextFloat() * 2f - 1f ; ys[i] = random.nextFloat() * 2f - 1f; z = 0.05f }
            zs[i] = z
            val px = focus + Offset(xs[i] / z * extent * 0.32f, ys[i] / z * extent * 0.32f)
            val a = (1.15f - z).coerceIn(0f, 1f) * alpha
            val ink = if (!dark)
                Color(0xFFB9B5AE).copy(alpha = a * 0.7f)
            else
                when (tone[i]) {
                    0 -> Color(0xFFFFD98A)
                    1 -> Color(0xFF9DB8FF)
                    2 -> Color(0xFFC9A8FF)
                    else -> Color.White
                }.copy(alpha = a)
            if (trail > 0.004f) {
                // A slightly farther depth gives the streak's tail, nearer the focus.
                val pz = z + trail
                val prev = focus + Offset(xs[i] / pz * extent * 0.32f, ys[i] / pz * extent * 0.32f)
                scope.drawLine(ink, px, prev, strokeWidth = (1.25f - z) * dp, cap = StrokeCap.Round)
            } else {
                scope.drawCircle(ink, (1.15f - z) * 0.95f * dp, px)
            }
        }
    }
}
