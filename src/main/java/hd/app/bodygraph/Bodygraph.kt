package hd.app.bodygraph

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import hd.app.bodygraph.Geometry.Shape
import hd.engine.Center
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** Sizing and fading constants for painting the bodygraph. */
private const val CENTER_FONT = 22f
private const val DIGIT_HEIGHT = 0.7f
private const val FADED_ALPHA = 0.18f
private const val GATE_GLOW = 1.35f

/** Even-odd point-in-shape test in logical coordinates. */
private fun Shape.contains(p: Offset): Boolean = when (this) {
    is Shape.Box -> p.x in left..right && p.y in top..bottom
    is Shape.Polygon -> (points.indices).count { i ->
        val a = points[i]; val b = points[(i + 1) % points.size]
        (a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) / (b.y - a.y) * (b.x - a.x)
    } % 2 == 1
}

internal fun Shape.middle(): Offset = when (this) {
    is Shape.Box -> Offset((left + right) / 2, (top + bottom) / 2)
    is Shape.Polygon -> Offset(
        points.map { it.x }.average().toFloat(),
        points.map { it.y }.average().toFloat(),
    )
}

/** A shifted duplicate of this shape (offset [d]); identity for the zero offset. */
internal fun Shape.moved(d: Offset): Shape = if (d == Offset.Zero) this else when (this) {
    is Shape.Box -> Shape.Box(left + d.x, top + d.y, right + d.x, bottom + d.y)
    is Shape.Polygon -> Shape.Polygon(points.map { it + d })
}

/**
 * The bodygraph, driven by a [GraphData]. Tapping a visible gate reports it to
 * [onGate] (only when gate labels are shown); otherwise tapping a visible center
 * reports it to [onCenter].
 */
@Composable
fun Bodygraph(
    view: GraphData,
    modifier: Modifier = Modifier,
    onCenter: ((Center) -> Unit)? = null,
    onGate: (Int) -> Unit = {},
) {
    val textMeasurer = rememberTextMeasurer()
    val tap = if (view.gateLabels || onCenter != null) {
        // Keyed on view, so the detector restarts and never tests against a stale viewport or
        // hidden set.
        modifier.pointerInput(view) {
            detectTapGestures { pos ->
                val v = view.viewport
                val tx = pos.x / (size.width / v.width) + v.left
                // Both axes divide by the same width-based scale that Painter uses, so taps map
                // back through a uniform zoom.
                val ty = pos.y / (size.width / v.width) + v.top
                val gate = if (view.gateLabels) {
                    // Hidden gates are dropped before the nearest search, so an invisible gate
                    // never shadows a visible one.
                    Geometry.GATES.filterKeys { !view.hidden(it) }
                        .minByOrNull { (_, p) -> hypot(p.x - tx, p.y - ty) }
                        ?.takeIf { (_, p) -> hypot(p.x - tx, p.y - ty) < 10.88f }
                        ?.key
                } else null
                // A gate hit wins over the center underneath it.
                when {
                    gate != null -> onGate(gate)
                    // Where center shapes overlap, the first visible match in CENTERS order wins.
                    onCenter != null -> Geometry.CENTERS.entries.firstOrNull { (id, shape) -> !view.hidden(id) && shape.contains(Offset(tx, ty)) }?.key?.let(onCenter)
                }
            }
        }
    } else {
        modifier
    }
    Canvas(modifier = tap) {
        val p = Painter(this, size.width / view.viewport.width, view.viewport.topLeft)
        p.channels(view)
        p.centers(view)
        // Glyphs last, so defined/active centers never paint over their symbol.
        p.centerLabels(view, textMeasurer)
        if (view.gateLabels) p.gates(view, textMeasurer)
    }
}

/** Splits the polyline [pts] at half its length; the second half runs backwards from the end. */
fun halves(pts: List<Offset>): Pair<List<Offset>, List<Offset>> {
    val lens = pts.zipWithNext { a, b -> (b - a).getDistance() }
    var half = lens.sum() / 2f
    val first = mutableListOf(pts.first())
    for (i in 0 until lens.size) {
        if (lens[i] >= half) {
            // Example: a 4-long segment with 1 left of half puts m a quarter of the way along it.
            val m = pts[i] + (pts[i + 1] - pts[i]) * (half / lens[i])
            first += m
            // Both halves end at the split point m.
            return first to (listOf(m) + pts.subList(i + 1, pts.size)).reversed()
        }
        half -= lens[i]
        first += pts[i + 1]
    }
    // Reached for a single point, which has no segments.
    return pts to emptyList()
}

/** The polyline [pts] offset sideways by [d] along each point's normal. */
fun shifted(pts: List<Offset>, d: Float): List<Offset> = pts.indices.map { i ->
    val t = pts[min(i + 1, pts.lastIndex)] - pts[max(i - 1, 0)]
    // Endpoints use a one-sided tangent; a zero tangent leaves the point unshifted instead of
    // dividing by zero.
    val len = t.getDistance().takeIf { it > 0f }
    // Heading +x, a positive d moves points towards +y.
    if (len != null) pts[i] + Offset(-t.y / len, t.x / len) * d else pts[i]
}

/** For each corner of the closed polygon [pts]: the point [r] towards the previous corner, the corner, and the point [r] towards the next. */
fun roundedCorners(pts: List<Offset>, r: Float): List<Triple<Offset, Offset, Offset>> = pts.indices.map { i ->
    val prev = pts[(i - 1 + pts.size) % pts.size]
    val cur = pts[i]
    val next = pts[(i + 1) % pts.size]
    // Example: cur (0,0), next (10,0), r 2 gives (2,0).
    Triple(
        cur + (prev - cur) / (prev - cur).getDistance() * r,
        cur,
        cur + (next - cur) / (next - cur).getDistance() * r,
    )
}
