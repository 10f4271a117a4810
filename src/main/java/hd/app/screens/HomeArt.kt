package hd.app.screens

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs
import kotlin.math.min

/** Near-black backdrop of the home space. */
internal val HOME_SPACE = Color(0xFF07070D)
private const val FADE_RATE = 2.5f
private const val HOP_SECONDS = 1.2f
private const val KEEP_PAST = 8f
private const val KEEP_REACH = 38f
private const val KEEP_Z = 0.03f
private const val LIGHT_FADE = 14f
private const val LIGHT_RISE = 6f
private const val LIGHT_SPEED = 22f
private const val MAX_LIGHTS = 3
private const val PICK_FAR = 26f
private const val PICK_FAR_LAST = 36f
private const val PICK_NEAR = 8f
private const val PICK_Z = 0.15f
private const val PILL_LAP_SECONDS = 6f      // lighting loops around a pill
private const val TAIL_STEP = 7f
private const val TAIL_STEPS = 3
/**
 * Offsets in laps, symmetric around the peak at index 2, so indices 3 and 4 describe the falloff
 * on either side.
 */
private val PILL_LIGHT_AT = floatArrayOf(-0.16f, -0.0625f, 0f, 0.0625f, 0.16f)
private val PILL_LIGHT = floatArrayOf(0f, 0.30f, 0.72f, 0.30f, 0f)

/** Radial brush over a unit circle at the origin, for [drawGlow]. */
internal fun unitGlow(vararg stops: Pair<Float, Color>) =
    Brush.radialGradient(*stops, center = Offset.Zero, radius = 1f)

/**
 * Draws [brush] as a unit circle scaled to radius [r] around [at],
 * with the given [alpha] and [blend] mode.
 */
internal fun DrawScope.drawGlow(
    brush: Brush, at: Offset, r: Float, alpha: Float, blend: BlendMode = BlendMode.SrcOver,
) {
    // The size is saved and put back with the canvas state, so later draws are unaffected by the
    // scale.
    val size = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.translate(at.x, at.y)
        // Scaling by r turns the radius-1 circle, and the unitGlow brush, into radius r.
        drawContext.transform.scale(r, r, Offset.Zero)
        drawCircle(brush, radius = 1f, center = Offset.Zero, alpha = alpha, blendMode = blend)
    } finally {
        drawContext.canvas.restore()
        drawContext.size = size
    }
}


/**
 * The pill look: filled body and rim stroke; when [lit], a faint halo
 * outside the rim and a light band sweeping around the perimeter.
 */
internal fun DrawScope.glowOutline(color: Color, time: Float, seed: Int, lit: Boolean, dp: Float) {
    // A half-height radius gives fully rounded ends.
    val radius = CornerRadius(size.height / 2f)
    // Halo padding outside the pill.
    val ghostPad = 1.5f * dp
    if (lit) {
        // Faint halo just outside the rim.
        drawRoundRect(
            color = color.copy(alpha = 0.14f),
            topLeft = Offset(-ghostPad, -ghostPad),
            size = Size(size.width + ghostPad * 2, size.height + ghostPad * 2),
            cornerRadius = CornerRadius(size.height / 2f + ghostPad),
            style = Stroke(width = 3f * dp),
        )
    }
    // Body fill, then the rim.
    drawRoundRect(HomeInk.pillFill, cornerRadius = radius)
    drawRoundRect(
        if (lit) color.copy(alpha = 0.60f) else HomeInk.text.copy(alpha = 0.14f),
        cornerRadius = radius, style = Stroke(width = dp),
    )
    if (!lit) return
    // Sweep phase: one lap per PILL_LAP_SECONDS, offset per seed.
    val phase = (time / PILL_LAP_SECONDS + seed * 0.37f) % 1f
    val light = pillLight(HomeInk.shine(color), phase, center)
    // Thin core stroke plus a wider soft band.
    drawRoundRect(
        light, cornerRadius = radius,
        style = Stroke(width = dp * 1.3f),
    )
    drawRoundRect(
        light, cornerRadius = radius,
        alpha = 0.30f, style = Stroke(width = dp * 4f),
    )
}

/**
 * Bright band around a pill's perimeter: the [PILL_LIGHT] profile placed at
 * [PILL_LIGHT_AT] offsets from [peak] (0..1 laps the rim) on a sweep gradient.
 */
private fun pillLight(shine: Color, peak: Float, center: Offset): Brush {
    val n = PILL_LIGHT_AT.size
    // The anchor nearest the gradient start comes first, so stops stay ordered.
    var first = 0
    // Starts above any wrapped value, so the first anchor always replaces it.
    var nearest = 2f
    for (i in 0 until n) {
        val at = wrap(peak + PILL_LIGHT_AT[i])
        if (at < nearest) {
            first = i
            nearest = at
        }
    }
    // Level at the gradient seam, interpolated from the profile.
    val absPeak = abs(peak)
    // The peak's distance to the 0/1 seam. For peak 0.95, dist is 0.05, and the seam level is 0.72
    // + (0.30 − 0.72) × 0.8 = 0.384.
    val dist = min(absPeak, 1 - absPeak)
    val near = PILL_LIGHT_AT[3]
    val seam = if (dist < near) {
        PILL_LIGHT[2] + (PILL_LIGHT[3] - PILL_LIGHT[2]) * (dist / near)
    } else {
        val far = PILL_LIGHT_AT[4]
        if (dist < far) PILL_LIGHT[3] * (far - dist) / (far - near) else 0f
    }
    val edge = shine.copy(alpha = seam)
    fun stop(k: Int): Pair<Float, Color> {
        val i = (first + k) % n
        return wrap(peak + PILL_LIGHT_AT[i]) to shine.copy(alpha = PILL_LIGHT[i])
    }
    // The same seam colour at 0 and 1 lets the band cross the seam without a jump.
    return Brush.sweepGradient(
        0f to edge,
        stop(0),
        stop(1),
        stop(2),
        stop(3),
        stop(4),
        1f to edge,
        center = center,
    )
}

/** Maps [x] into 0..1. */
private fun wrap(x: Float) = ((x % 1f) + 1f) % 1f
