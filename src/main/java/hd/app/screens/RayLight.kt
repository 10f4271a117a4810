package hd.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope

/** travelling ray light drawn along a [RayShape]: a bright head riding a short tapered
 * tail. callers supply the geometry and this does the math and the drawing. **/
class RayLight {
    // launch times of rays in flight; NaN marks a free slot
    private val born = FloatArray(3) { Float.NaN }
    /**
     * the glow brush is cached per colour and rebuilt only when the colour changes, so frames of
     * one colour reuse it.
     */
    private var glowColor: Color = Color.Unspecified
    private var glow: Brush = SolidColor(Color.Transparent)

    /** spawn one ray into the first free slot (at most three in flight); does nothing
     * when every slot is taken. **/
    fun launch(time: Float) {
        var slot = -1
        for (i in born.indices) {
            if (born[i].isNaN()) {
                slot = i
                break
            }
        }
        if (slot >= 0) born[slot] = time
    }

    /** a single ray head. draws nothing when it is nearly invisible. **/
    fun dot(scope: DrawScope, at: Offset, color: Color, bright: Float, dp: Float) {
        if (bright < 0.01f) return
        if (color != glowColor) {
            glowColor = color
            glow = unitGlow(0f to color.copy(alpha = 0.60f), 0.5f to color.copy(alpha = 0.16f), 1f to Color.Transparent)
        }
        scope.drawGlow(glow, at, dp * 8f, bright, HomeInk.blend)
        scope.drawCircle(HomeInk.shine(color).copy(alpha = bright * 0.95f), radius = dp * 1.3f, center = at)
    }

    /** lazy-prune rays past their segment, then draw every live ray. returns true if any
     * ray expired. **/
    fun draw(scope: DrawScope, ray: RayShape, color: Color, alpha: Float, time: Float, dp: Float): Boolean {
        // a non-positive length would divide by zero when turning distances into u.
        if (alpha < 0.02f || !ray.rayReady || ray.rayLength <= 0f) return false
        val shine = HomeInk.shine(color)
        var any = false
        for (ri in born.indices) {
            // rays launched with a future time stay hidden until the clock reaches them.
            if (born[ri].isNaN() || time < born[ri]) continue
            // the head moves 22 dp per time unit; with dp 3 that is 66 px, or 0.1 in u on a 660 px
            // path.
            val along = (time - born[ri]) * 22f * dp
            val u = ray.rayFrom + along / ray.rayLength
            // expiry frees the slot for the next launch and is reported to the caller.
            if (u >= ray.rayTo) {
                born[ri] = Float.NaN
                any = true
                continue
            }
            // fades over the last 14 dp before rayTo; the smoothstep below turns atTip 0.5 into
            // 0.5 and 0.25 into about 0.16.
            val atTip = ((ray.rayTo - u) * ray.rayLength / (14f * dp)).coerceIn(0f, 1f)
            // fade in over the first 6 dp only when the window starts past the path origin.
            val atBase = if (ray.rayFrom > 0f) (along / (6f * dp)).coerceIn(0f, 1f) else 1f
            val bright = atTip * atTip * (3 - 2 * atTip) * atBase * alpha
            // tapered tail back to where the head came from, then the bright head
            var px = ray.rayAt(u)
            for (s in 1..3) {
                // tail points sit 7 dp apart; segment alpha falls 0.75, 0.5, 0.25 of the head's
                // 0.6 share.
                val u0 = u - s * 7f * dp / ray.rayLength
                if (u0 <= ray.rayFrom) break
                val p0 = ray.rayAt(u0)
                scope.drawLine(
                    shine.copy(alpha = (1f - s / 4f) * (0.60f * bright)),
                    p0,
                    px,
                    strokeWidth = dp,
                )
                px = p0
            }
            dot(scope, ray.rayAt(u), color, bright, dp)
        }
        return any
    }
}
