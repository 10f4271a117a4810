package hd.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import kotlin.math.abs
import kotlin.math.roundToInt

// Label-shade brush, cached together with the back color it was built from.
private var shadeFor = Color.Transparent
private var shadeBrush = Brush.radialGradient(listOf(Color.Transparent, Color.Transparent))

// A branch's color: its chart hue, or pearl when it has none.
private fun hueOf(b: HomeBranch): Color = b.hue?.let { Palette.chartColors[it] } ?: HomeInk.pearl

// A soft glow in the back color behind a label so it stays readable; the brush
// is rebuilt only when the back color changes.
private fun DrawScope.drawLabelShade(at: Offset, r: Float, alpha: Float) {
    // Shades this faint are skipped entirely.
    if (alpha < 0.02f) return
    val back = HomeInk.back
    // One file-level brush is shared by every label until the back color changes.
    if (back != shadeFor) {
        shadeFor = back
        shadeBrush = unitGlow(
            0f to back.copy(alpha = 0.62f),
            0.55f to back.copy(alpha = 0.40f),
            1f to Color.Transparent,
        )
    }
    drawGlow(shadeBrush, at, r * 0.80f, alpha)
}

// A clipped canvas square of side 2r around `center`. It draws only while
// `enabled` holds, handing `draw` the center in the square's own coordinates.
@Composable
private fun BoxScope.LiveSphere(
    center: Offset,
    r: Float,
    enabled: () -> Boolean,
    draw: DrawScope.(Offset) -> Unit,
) {
    // Rounded to whole pixels; the center handed to draw subtracts the same rounded corner, so the
    // drawing stays in place.
    val left = (center.x - r).roundToInt()
    val top = (center.y - r).roundToInt()
    val side = with(LocalDensity.current) { (2f * r).toDp() }
    // Clipping hides anything drawn outside the 2r square.
    Canvas(Modifier.offset { IntOffset(left, top) }.size(side).graphicsLayer { clip = true }) {
        if (enabled()) draw(Offset(center.x - left, center.y - top))
    }
}

// ── Branch pills ─────────────────────────────────────────────────────────────

// Eased progress of item i of n, each item starting 0.05 later than the one before.
private fun stagger(e: Float, i: Int, n: Int): Float {
    // e runs 0..1 and is stretched so the last item ends exactly at e = 1, each earlier one ending
    // 0.05 of that span sooner. With n = 3, item 2 starts at e ≈ 0.09 and item 0 ends at e ≈ 0.91.
    // Squaring the remainder gives an ease-out.
    val rest = 1f - (e * ((n - 1) * 0.05f + 1f) - i * 0.05f).coerceIn(0f, 1f)
    return 1f - rest * rest
}

// Lays a branch's pills out in two columns, the first half left of the middle and
// the rest right of it. Pills near the middle row sit at the open core's edge,
// pills further out move inward toward the center line.
private fun placePills(
    b: HomeBranch,
    open: (HomePill) -> Boolean,
    m: HomeMetrics,
    measurer: TextMeasurer,
    style: TextStyle,
): List<PillSpot> {
    val dp = m.dp
    val count = b.pills.size
    // An odd pill goes to the left column: 5 pills give 3 left and 2 right.
    val leftCount = (count + 1) / 2
    val rightCount = count / 2
    val midY = m.middle.y
    // Rows sit at most 88dp apart and shrink to fit the region height; maxOf keeps a branch with
    // no pills from dividing by zero.
    val gap = minOf(88 * dp, (m.regionH - 20 * dp) / maxOf(leftCount, 1))
    val even = leftCount == rightCount
    val outer = m.half - 6 * dp
    // At least 1 so dy / spread never divides by zero, as when each column holds one pill.
    val spread = maxOf(1f, (leftCount - 1) / 2f * gap + if (even) gap * 0.18f else 0f)
    val inner = m.coreOpen + 12 * dp
    return b.pills.mapIndexed { index, pill ->
        val left = index < leftCount
        val row = if (left) index else index - leftCount
        // Even splits shift the two columns half a step apart.
        val y = (if (even) (if (left) -0.18f else 0.18f) * gap else 0f) +
            ((row - ((if (left) leftCount else rightCount) - 1) / 2f) * gap + midY)
        val dy = abs(y - midY)
        // Within 78dp of the middle a pill keeps the core's edge; farther out its reach falls
        // linearly toward 16dp, reached once dy equals spread.
        val reach = if (dy < 78 * dp) {
            inner
        } else {
            val least = 16 * dp
            least + (inner - least) * (1 - dy / spread).coerceIn(0f, 1f)
        }
        val on = open(pill)
        // Closed pills reserve 16dp more, so their text gets less width.
        val textMax = outer - reach - 22 * dp - (if (on) 0f else 16 * dp)
        val box = measurePill(pill.title, on, textMax, measurer, style, dp)
        val away = reach + box.w / 2
        val center = Offset(if (left) m.cx - away else m.cx + away, y)
        val half = box.w / 2
        // The pill's side that faces the center line.
        val edge = Offset(if (left) center.x + half else center.x - half, y)
        PillSpot(pill, on, center, box, edge)
    }
}

// A round, tappable text spot centered on `position`, scaled and faded by the
// given providers.
@Composable
private fun BoxScope.Spot(
    label: String, size: Dp, enabled: Boolean, fontSize: Float,
    position: () -> Offset, scale: () -> Float, fade: () -> Float,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition.
    val source: MutableInteractionSource = remember { MutableInteractionSource() }
    Box(
        Modifier
            .offset {
                // Reading position inside this lambda defers it to placement, so a moving spot is
                // re-placed without recomposing; scale and fade are likewise read in the
                // graphicsLayer lambda.
                val half = size.toPx() / 2
                val at: Offset = position()
                IntOffset((at.x - half).roundToInt(), (at.y - half).roundToInt())
            }
            .size(size)
            .graphicsLayer {
                val value: Float = scale()
                scaleX = value
                scaleY = value
                alpha = fade()
            }
            .clip(CircleShape)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = HomeInk.text,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = (fontSize + 2f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = TextStyle(
                shadow = Shadow(
                    color = HomeInk.letterShade,
                    offset = Offset.Zero,
                    blurRadius = 12f,
                ),
            ),
        )
    }
}
