/*
 * Draws a body graph onto a Compose DrawScope from world coordinates: every point goes through p,
 * which subtracts origin and multiplies by s, and every width and font size is in world units
 * multiplied by s. Channel lines, center shapes, center labels and gate numbers are each drawn by
 * their own public method from a GraphData view, which decides what is hidden, faded, active or
 * shifted. Calling channels replaces colors with the view's side colors, and the channel halves
 * use colors from then on; the center and gate methods take their colors from Palette directly.
 * The methods do not call each other, so the caller's call order sets which layer is painted on
 * top.
 */
package hd.app.bodygraph

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import hd.app.theme.Fonts
import hd.app.theme.Palette
import hd.engine.CHANNELS
import hd.engine.ChannelDef
import hd.engine.GATE_CENTER
import hd.engine.Side

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/** Renders the graph in the world coordinates of [Geometry], given a map between them and
 * the canvas. */
internal class Painter(
    val scope: DrawScope,
    val s: Float,
    val origin: Offset,
) {
    /** Side colors: from [Palette] until [channels] takes them from the view. */
    var colors: (Side) -> Color = Palette::side

    /**
     * Maps a world point to the canvas; with origin (100, 50) and s = 2, the point (110, 60)
     * becomes (20, 20).
     */
    fun p(o: Offset) =
        Offset((o.x - origin.x) * s, (o.y - origin.y) * s)

    /**
     * Paints in two passes over the same shown list: first every channel as an empty line, then
     * the active halves on top.
     */
    fun channels(view: GraphData) {
        colors = view::color
        // Hidden channels are left out of both passes, but the stub loops below filter gates on
        // their own.
        val shown = CHANNELS.filterNot(view::hidden)
        // A faded empty line keeps 18% alpha; an unfaded one keeps full alpha.
        val emptyColor = { faded: Boolean ->
            Palette.channelEmpty.copy(alpha = if (faded) 0.18f else 1f)
        }
        // Empty channel lines; a channel faded at only one end is drawn as two halves,
        // the faded half first
        for (channel in shown) {
            // Fading is checked separately at each gate end, so the two ends of one channel can
            // differ.
            val fadeLevelA = view.faded(channel, channel.a)
            val fadeLevelB = view.faded(channel, channel.b)
            // When both ends fade alike, the whole path is drawn once and the halves are not
            // needed.
            if (fadeLevelA == fadeLevelB) {
                polyline(path(view, channel), emptyColor(fadeLevelA), view.channelWidth)
                continue
            }
            // The first half is treated as the gate a end and the second as the gate b end,
            // matching fadeLevelA and fadeLevelB.
            val (aSegment, bSegment) = halves(path(view, channel))
            // The faded half is painted first, so where the round caps overlap at the join, the
            // opaque half ends up on top.
            if (fadeLevelA) {
                polyline(aSegment, emptyColor(true), view.channelWidth)
                polyline(bSegment, emptyColor(false), view.channelWidth)
            } else {
                polyline(bSegment, emptyColor(true), view.channelWidth)
                polyline(aSegment, emptyColor(false), view.channelWidth)
            }
        }
        // Shared channels are only drawn once both of their gates are active; the stubs of
        // gates 10, 20, 34 and 57 stand in where no such channel covers the gate.
        val stubWidth = view.channelWidth
        // A gate counts as active when it is a key here; its value is the set of sides it is
        // active on.
        val gateSides = view.gateSides
        // True only when both gates of the channel are active, on any side.
        val linkComplete = { ch: ChannelDef ->
            ch.a in gateSides && ch.b in gateSides
        }
        // Taken from all CHANNELS, not just the shown ones, so a complete shared channel
        // suppresses a stub even when that channel is hidden.
        val integrationChannels = CHANNELS.filter { it.key in Geometry.SHARED }

        if (view.inverse) {
            // Inverse view: active halves in a single color
            val color = Palette.inverseChannel
            for (channel in shown) {
                // A shared channel with only one active gate is skipped entirely, while any other
                // channel still draws its single active half.
                if (channel.key in Geometry.SHARED && !linkComplete(channel)) continue
                val (aSegment, bSegment) = halves(path(view, channel))
                if (channel.a in gateSides) polyline(aSegment, color, stubWidth)
                if (channel.b in gateSides) polyline(bSegment, color, stubWidth)
            }
            // A stub is drawn only for a visible, active gate that no complete shared channel
            // touches.
            for (gate in listOf(10, 20, 34, 57).filter { !view.hidden(it) }) {
                if (gate !in gateSides) continue
                if (integrationChannels.any { linkComplete(it) && (it.a == gate || it.b == gate) }) continue
                val stub = Geometry.integrationStub(gate)
                // integrationStub may return null, and then nothing is drawn for that gate.
                if (stub != null) polyline(stub, color, stubWidth)
            }
        } else {
            // Each half in the side color of its gate, split in two thinner lines when the
            // gate is active on both sides
            for (channel in shown) {
                if (channel.key in Geometry.SHARED && !linkComplete(channel)) continue
                val base = path(view, channel)
                // Three copies of the path: centered, and moved a quarter width to either side,
                // each then cut into its two halves.
                val (mid, left, right) = listOf(
                    base,
                    shifted(base, -stubWidth / 4),
                    shifted(base, stubWidth / 4),
                ).map { halves(it) }
                // A gate missing from gateSides passes an empty set, so half draws nothing for it.
                half(mid.first, left.first, right.first, view.gateSides[channel.a] ?: emptySet(), stubWidth)
                half(mid.second, left.second, right.second, view.gateSides[channel.b] ?: emptySet(), stubWidth)
            }
            for (gate in listOf(10, 20, 34, 57).filter { !view.hidden(it) }) {
                val sides = gateSides[gate] ?: continue
                if (integrationChannels.any { linkComplete(it) && (it.a == gate || it.b == gate) }) continue
                val stub = Geometry.integrationStub(gate) ?: continue
                // A stub is split by side the same way as a channel half.
                half(stub, shifted(stub, -stubWidth / 4), shifted(stub, stubWidth / 4), sides, stubWidth)
            }
        }
    }

    /** The channel line, its ends moved along with the centers of their gates. */
    private fun path(view: GraphData, ch: ChannelDef): List<Offset> {
        val base = Geometry.path(ch)
        // GATE_CENTER is indexed by gate minus one, so gate numbers start at 1.
        val shiftA = view.shift(GATE_CENTER[ch.a - 1])
        val shiftB = view.shift(GATE_CENTER[ch.b - 1])
        // With no shift at either end, the unchanged Geometry path is returned as is.
        if (shiftA == Offset.Zero && shiftB == Offset.Zero) return base

        // Only the first and last points move, so the bend points in between stay where Geometry
        // put them.
        return base.mapIndexed { i, point ->
            when (i) {
                0 -> point + shiftA
                base.lastIndex -> point + shiftB
                else -> point
            }
        }
    }

    /** A channel half: split into two thinner lines when its gate is active on both sides,
     * otherwise in the color of the one side. */
    private fun half(
        mid: List<Offset>,
        left: List<Offset>,
        right: List<Offset>,
        sides: Set<Side>,
        w: Float,
    ) {
        when {
            // Each strand is w/2 wide and moved w/4 off the middle, so the strand at −w/4 covers
            // −w/2..0 and the other covers 0..w/2, filling the full width w together.
            sides.size == 2 -> {
                polyline(left, colors(Side.DESIGN), w / 2)
                polyline(right, colors(Side.PERSONALITY), w / 2)
            }
            // With a single side, the centered path is drawn at full width in that side's color.
            Side.DESIGN in sides -> polyline(mid, colors(Side.DESIGN), w)
            Side.PERSONALITY in sides -> polyline(mid, colors(Side.PERSONALITY), w)
            // Inactive gate: no line
        }
    }

    fun centers(view: GraphData) {
        for ((center, original) in Geometry.CENTERS) {
            // The shape is moved by its center's shift before the hidden check.
            val shape = original.moved(view.shift(center))
            if (view.hidden(center)) continue
            val defined = center in view.definedCenters
            val alpha = if (view.faded(center)) 0.18f else 1f
            val fill = (if (defined) Palette.center(center) else Palette.centerEmpty)
                .copy(alpha = alpha)
            // Defined centers are only filled; empty centers also get a 1 dp outline, converted
            // with the scope's density.
            val stroke = if (defined) null else Stroke(width = with(scope) { 1.dp.toPx() })
            val strokeColor = Palette.centerEmptyEdge.copy(alpha = alpha)
            when (shape) {
                is Geometry.Shape.Polygon -> {
                    // Polygon corners are rounded with Geometry.CORNER in world units.
                    val path = rounded(shape.points, Geometry.CORNER)
                    scope.drawPath(path, fill)
                    if (stroke != null) scope.drawPath(path, strokeColor, style = stroke)
                }
                is Geometry.Shape.Box -> {
                    // Only the corner goes through p; the width and height are differences, so
                    // they are only scaled by s.
                    val topLeft = p(Offset(shape.left, shape.top))
                    val size = Size(
                        (shape.right - shape.left) * s,
                        (shape.bottom - shape.top) * s,
                    )
                    val corner = CornerRadius(s * Geometry.CORNER)
                    scope.drawRoundRect(
                        fill, topLeft, size,
                        corner,
                    )
                    if (stroke != null) {
                        scope.drawRoundRect(
                            strokeColor, topLeft, size,
                            corner, style = stroke,
                        )
                    }
                }
            }
        }
    }

    /** The labels the view gives the centers, in the middle of their shape; in the accent
     * color where the view asks for it. */
    fun centerLabels(view: GraphData, measurer: TextMeasurer) {
        for ((center, original) in Geometry.CENTERS) {
            if (view.hidden(center)) continue
            // A center with no label from the view is skipped.
            val label = view.centerLabel(center) ?: continue
            val fontSize = s * 22f
            val style = TextStyle(
                color = if (view.centerLabelAccent(center)) Palette.gateActive else Palette.gateText,
                fontSize = with(scope) { fontSize.toSp() },
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.family,
            )
            val layout = measurer.measure(label, style)
            // The label is placed at the middle of the unmoved shape plus the same shift that
            // centers applies.
            val at = p(original.middle() + view.shift(center))
            // This equals firstBaseline − 0.35·fontSize; with a baseline of 20 and fontSize 22,
            // the top sits 12.3 px above at, leaving at halfway between the baseline and
            // 0.7·fontSize above it.
            val baselineOffset = (layout.firstBaseline - fontSize * 0.7f + layout.firstBaseline) / 2f
            scope.drawText(
                layout,
                topLeft = Offset(at.x - layout.size.width / 2f, at.y - baselineOffset),
            )
        }
    }

    fun gates(view: GraphData, measurer: TextMeasurer) {
        for ((gate, original) in Geometry.GATES) {
            if (view.hidden(gate)) continue
            val at = p(original)
            // Moves the number down by the gate's LABEL_SHIFT in world units, or not at all when
            // there is none.
            val shift = Geometry.LABEL_SHIFT[gate] ?: 0f
            val position = at + Offset(0f, shift * s)
            // Active on any side means a glow and white digits.
            val defined = gate in view.gateSides
            if (defined) {
                // Soft glow under an active gate: solid up to part of the radius, then fading out
                val radius = s * 9.18f
                val accent = Palette.gateActive
                // The glow is solid out to 0.7407407 of the radius, about 6.8 world units, then
                // fades to transparent at 9.18.
                val glow = Brush.radialGradient(
                    0f to accent,
                    0.7407407f to accent,
                    1f to accent.copy(alpha = 0f),
                    center = position,
                    radius = radius,
                )
                scope.drawCircle(glow, radius = radius, center = position)
            }
            // Inactive gate: only the number
            val fontSize = s * Geometry.GATE_FONT
            // Text color priority: an active gate gets white over its glow; otherwise digits on a
            // defined center use the on-color text, and all others use the plain gate text.
            var base = when {
                defined -> Color.White
                GATE_CENTER[gate - 1] in view.definedCenters -> Palette.gateTextOnColor
                else -> Palette.gateText
            }
            // Fading applies after the color choice, so it dims any of the three colors.
            if (view.faded(gate)) base = base.copy(alpha = 0.18f)
            val style = TextStyle(
                color = base,
                fontSize = with(scope) { fontSize.toSp() },
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.family,
            )
            val layout = measurer.measure(gate.toString(), style)
            // Centers the digits vertically: midway between the baseline and about 0.7·size above it
            val baselineOffset = (layout.firstBaseline - fontSize * 0.7f + layout.firstBaseline) / 2f
            scope.drawText(
                layout,
                topLeft = Offset(
                    position.x - layout.size.width / 2f,
                    position.y - baselineOffset,
                ),
            )
        }
    }

    /**
     * With fewer than two points, nothing is drawn.
     */
    private fun polyline(pts: List<Offset>, color: Color, width: Float) {
        if (pts.size < 2) return

        val path = Path()
        p(pts.first()).let { path.moveTo(it.x, it.y) }
        pts.drop(1).forEach { point -> p(point).let { path.lineTo(it.x, it.y) } }
        // Width is in world units; round caps and joins let adjoining halves and strands meet
        // without gaps.
        scope.drawPath(
            path,
            color,
            style = Stroke(
                width = width * s,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }

    /** A channel drawn as two intertwined strands, one per side, that swap places every
     * half wave along the run length. */
    @Suppress("unused")
    private fun braid(pts: List<Offset>, w: Float) {
        val period = Geometry.BRAID_PERIOD
        val dense = densify(pts)
        val cum = dense.zipWithNext { a, b -> (b - a).getDistance() }
            .runningFold(0f) { acc, l -> acc + l }
        val wave = { i: Int ->
            cos(cum[i] * (2 * PI) / period).toFloat() * w / 4
        }
        val plusLine = dense.indices.map { i -> dense[i] + normalAt(dense, i) * wave(i) } // Design
        val minusLine = dense.indices.map { i -> dense[i] - normalAt(dense, i) * wave(i) } // Personality

        dense.indices.groupBy { (cum[it] / (period / 2)).toInt() }
            .toSortedMap()
            .forEach { (half, indices) ->
                val from = max(indices.first() - 1, 0)
                val range = from..indices.last()
                val (a, b) = if (half % 2 == 0) minusLine to plusLine else plusLine to minusLine
                val colorA = colors(if (a === plusLine) Side.DESIGN else Side.PERSONALITY)
                val colorB = colors(if (b === plusLine) Side.DESIGN else Side.PERSONALITY)
                strand(range.map { a[it] }, colorA, w / 2)
                strand(range.map { b[it] }, colorB, w / 2)
            }
    }

    /** Like [polyline], but with flat ends. */
    private fun strand(pts: List<Offset>, color: Color, width: Float) {
        // With fewer than two points, nothing is drawn.
        if (pts.size < 2) return

        val path = Path()
        p(pts.first()).let { path.moveTo(it.x, it.y) }
        pts.drop(1).forEach { point -> p(point).let { path.lineTo(it.x, it.y) } }
        // Butt caps stop each piece exactly at its end points, so consecutive pieces do not
        // overlap with round ends.
        scope.drawPath(
            path,
            color,
            style = Stroke(
                width = width * s,
                cap = StrokeCap.Butt,
                join = StrokeJoin.Round,
            ),
        )
    }

    /** Splits the segments into steps of at most half a unit so the braid follows the bends. */
    private fun densify(pts: List<Offset>): List<Offset> =
        pts.zipWithNext { a, b ->
            val steps = ((b - a).getDistance() * 2).toInt().coerceAtLeast(1)
            (0 until steps).map { step -> a + (b - a) * (step.toFloat() / steps) }
        }.flatten() + pts.last()

    /** Unit normal to the course at index [i] (perpendicular to the direction, rotated left). */
    private fun normalAt(pts: List<Offset>, i: Int): Offset {
        // Uses the neighbours on both sides, clamped at the ends; for (0,0), (1,0), (2,0) at index
        // 1, the direction is (2,0) and the result is (0,1).
        val dir = pts[min(i + 1, pts.lastIndex)] - pts[max(i - 1, 0)]
        val len = dir.getDistance()
        // A zero-length direction, from repeated points, yields Offset.Zero instead of dividing by
        // zero.
        return if (len > 0f) Offset(-dir.y / len, dir.x / len) else Offset.Zero
    }

    /** A closed polygon with rounded corners. */
    private fun rounded(pts: List<Offset>, r: Float): Path {
        val path = Path()
        // Each entry is a triple: the point where a corner's curve starts, the corner as its
        // control point, and where the curve ends.
        val rounded = roundedCorners(pts, r)
        rounded.forEachIndexed { i, (a, corner, b) ->
            val p0 = p(a)
            val p1 = p(corner)
            val p2 = p(b)
            // Straight lines join one corner's end to the next corner's start, and close adds the
            // last straight edge back to the first.
            if (i == 0) path.moveTo(p0.x, p0.y) else path.lineTo(p0.x, p0.y)
            path.quadraticTo(p1.x, p1.y, p2.x, p2.y)
        }
        path.close()
        return path
    }

}
