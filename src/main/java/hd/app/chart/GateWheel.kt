package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import hd.app.data.ChartView
import hd.app.data.Mandala
import hd.app.data.PlanetRow
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.Sizes
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.round

/**
 * The rotating gate wheel: 64 gates with numbers, hexagrams, planets and amino letters, the face words
 * and quarter names around it, and a mini-wheel at the hub. Dragging turns it, a tap reports the gate,
 * the arrows at the bottom step it by a quarter.
 */

private val TOP_SPACE = 76.dp            // added to the wheel radius to place the centre below the top bound

private val BOTTOM_CUT = 14.dp           // the gesture area ends this far above the wheel centre

private val WHEEL_TAIL = 12.dp           // spare height below the quarter names

internal val QUARTER_R = 64.dp           // from the number ring to the quarter names

private val QUARTER_TICK = 22.dp         // how far quarter ticks reach past the outer ring

private val QUARTER_SPACING = 3.dp       // letter spacing of the quarter names

private val OUTER_LINE = 50.dp           // outer guide ring, from the number ring

private val FACE_R = 32.dp               // ring of the face words, from the number ring

private val FACE_LINE = 7.dp             // offset of each line of a split face word from the face ring

private val MID_LINE = 14.dp             // inner guide ring, from the number ring

private val GATE_TICK = 5.dp             // length of a regular tick, from the inner ring

private val HIGHLIGHT_OUTER = 12.dp      // outer edge of a defined gate's field, past the number ring

private val HIGHLIGHT_INNER = 36.dp      // inner edge of the field when the gate has no planets

private val HEX_R = 24.dp                // hexagram centre, inside the number ring

private val HEX_W = 12.dp                // hexagram row width

private val HEX_H = 13.dp                // hexagram total height

private val HEX_LINE = 1.5f.dp           // thickness of one hexagram row

private val HEX_GAP = 3.dp               // air gap inside a broken row

private val PLANET_R = 45.dp             // first planet centre, inside the number ring

private val PLANET_STEP = 13.dp          // step between planets of one gate

private val PLANET_SLOT = 9.dp           // extra field depth below the last planet

private val GLYPH = 12.dp                // layout box for the planet glyph (icon)

private val AMINO_R = 96.dp              // amino letters, inside the number ring, drawn rotated by 90°

internal val AMINO_END = 155.dp

private val MINI_R = 15.dp               // mini-wheel radius at the hub

private val SKY_RING = 10.dp             // ring around the Sun's current gate

private val SKY_STROKE = 1.4f.dp         // stroke of that ring

internal val ARROW_BOX = 44.dp           // arrow touch area

private const val GATE_DEG = 5.625f      // exactly 360/64

/**
 * This is 2π/64, the gate step in radians.
 */
private const val GATE_RAD = 0.09817477f // gate step in radians for text on a circle

private const val FACE_FILL = 0.85f      // share of a 4-gate arc a face word may fill before it is split

private const val NUMBER_SHARE = 0.6f

// Settling rolls the wheel to the nearest quarter on its own.

private const val FLING = 3.0f           // speed, in gates per second, from which a release carries on to the next quarter

/**
 * This is also the edge of the neighbour plateau in windowAlpha, so taps reach only gates drawn at
 * full or neighbour opacity.
 */
private const val TAP_LIMIT = 62.0f      // end of the neighbour zone, in degrees from the top

private const val NEIGHBOR_ALPHA = 0.3f  // gates near the focus

private const val FAR_ALPHA = 0.16f      // everything beyond them

private const val AMINO_ALPHA = 0.8f     // amino letters are dimmer than the numbers

private const val GAP_DEG = 0.35f        // gap on each side of a gate's field

private const val DESIGN_TINT = 0.16f    // field tint of design gates

private const val PERSONALITY_TINT = 0.11f // field tint of personality gates

@Composable
fun GateWheel(
    view: ChartView,
    modifier: Modifier = Modifier,
    arrows: Boolean = true,
    onGate: (Int) -> Unit,
) {
    val chart = view.chart
    val turn = remember(chart) {
        // This throws if the chart has no personality Sun activation. The opening turn centres the
        // quarter holding that gate.
        val natalSunGate = chart.activations.first { it.planet == Planet.SUN && it.side == Side.PERSONALITY }.gate
        Animatable(quarterCenter(Mandala.quarterOf(Wheel.wheelIndex(natalSunGate)).toFloat()))
    }
    val scope = rememberCoroutineScope()
    // Read through state so the tap detector, keyed only on chart and radius, still calls the
    // latest callback.
    val currentOnGate by rememberUpdatedState(onGate)

    // Current Sun gate, computed off the main thread.

    val sun by produceState<Int?>(null) { value = withContext(Dispatchers.Default) { currentSunGate() } }

    val mono = MaterialTheme.typography.bodyMedium

    val measurer = rememberTextMeasurer()

    val texts = remember(measurer, mono) { WheelTexts(measurer, mono) }

    val painters = Planet.entries.associateWith { PlanetIcons.painter(it) }

    /** planet rows of the visible sides, grouped by gate */

    val planets = remember(view) {
        // groupBy keeps encounter order, so within a gate the personality rows come first and sit
        // nearest the number ring.
        listOf(Side.PERSONALITY, Side.DESIGN).filter(view::shows).flatMap(view::rows).groupBy { it.gate }
    }

    val c = WheelColors(

        text = Palette.text,

        muted = Palette.textMuted,

        faint = Palette.faint,

        outline = Palette.outline,

        design = Palette.design,

        personality = Palette.personality,

        inverse = Palette.inverseChannel,

        sun = Palette.centerG,

    )

    BoxWithConstraints(modifier.fillMaxWidth()) {

        val pad = Sizes.screenPadding

        // At 0.6 of the padded width, the wheel's diameter is 1.2 times that width, so only its
        // upper arc shows. With a 360dp width and 16dp padding, the radius is 235.2dp.
        val radius = (maxWidth + pad * 2) * 0.6f

        val wheelCenterY = TOP_SPACE + radius

        // The box is tall enough for the whole wheel plus the quarter names below its centre.
        Box(Modifier.fillMaxWidth().height(wheelCenterY + radius + QUARTER_R + WHEEL_TAIL)) {

            Canvas(Modifier.matchParentSize()) {

                val centerPx = Offset(size.width / 2f, wheelCenterY.toPx())

                // The wheel may reach into the screen padding on both sides, but no further.

                clipRect(-pad.toPx(), 0f, size.width + pad.toPx(), size.height) {

                    drawWheel(centerPx, radius.toPx(), turn.value, view, planets, texts, painters, c, sun)

                }

                // Drawn outside the clip.

                drawMiniWheel(centerPx, turn.value, view, c, sun)

            }

            // Gestures end BOTTOM_CUT above the centre, so the hub and everything below it take no
            // taps or drags. The arrows sit in this box's bottom corners.
            Box(
                Modifier.fillMaxWidth().height(wheelCenterY - BOTTOM_CUT)

                    // Horizontal drag turns the wheel; on release it settles on a quarter.

                    .pointerInput(chart, radius) {

                        val tracker = VelocityTracker()

                        // GATE_RAD is 2π/64, so this is the arc length of one gate at the number
                        // ring.
                        val gatePx = radius.toPx() * GATE_RAD     // pixels per gate on the number ring

                        detectHorizontalDragGestures(

                            onDragStart = { tracker.resetTracking() },

                            onDragEnd = { scope.launch { settle(turn, tracker.calculateVelocity().x / gatePx) } },

                            onDragCancel = { scope.launch { settle(turn, 0f) } },

                        ) { change, dragAmount ->

                            tracker.addPosition(change.uptimeMillis, change.position)

                            // Consumed so that outer scroll containers do not also take the
                            // horizontal drag.
                            change.consume()

                            // Dragging gatePx pixels moves turn by one gate, which keeps the
                            // number ring under the finger. A rightward drag raises turn and turns
                            // the wheel clockwise.
                            scope.launch { turn.snapTo(turn.value + dragAmount / gatePx) }

                        }

                    }

                    // A tap reports the gate under the finger.

                    .pointerInput(chart, radius) {

                        detectTapGestures { tap ->

                            val dx = tap.x - size.width / 2f

                            // Inverted so that dy is positive above the centre. With dx passed
                            // first, atan2 gives the angle clockwise from the top.
                            val dy = wheelCenterY.toPx() - tap.y

                            // Taps nearer the hub than the inner edge of an empty gate's field are
                            // ignored.
                            if (hypot(dx, dy) < radius.toPx() - HIGHLIGHT_INNER.toPx()) return@detectTapGestures

                            val angle = Math.toDegrees(atan2(dx, dy).toDouble()).toFloat()

                            if (abs(angle) > TAP_LIMIT) return@detectTapGestures

                            // Gate i spans (turn − i − 1)·5.625° to (turn − i)·5.625° from the
                            // top, so flooring turn − angle/5.625 gives i back. mod keeps the
                            // index in 0..63 for any turn, negative included. Example: at turn 8,
                            // a tap at +1° gives floor(7.82) = 7.
                            val index = floor(turn.value - angle / GATE_DEG).toInt().mod(64)

                            currentOnGate(Mandala.gateAt(index))

                        }

                    }

            ) {

                // A step of +1 raises turn by a quarter, which brings the quarter on the left to
                // the top; −1 brings the right one.
                val arrow: @Composable (Alignment, Int, String) -> Unit = { align, step, label ->

                    Box(

                        Modifier.align(align).size(ARROW_BOX)

                            .semantics { contentDescription = label }

                            .clickable { scope.launch { turn.animateTo(nearestQuarter(turn.value) + step * Mandala.QUARTER_GATES) } },

                        contentAlignment = Alignment.Center,

                    ) {

                        Text(

                            if (step > 0) "‹" else "›", style = MaterialTheme.typography.titleLarge, color = Palette.textMuted,

                        )

                    }

                }

                if (arrows) {

                    arrow(Alignment.BottomStart, 1, "Четверть слева")

                    arrow(Alignment.BottomEnd, -1, "Четверть справа")

                }

            }

        }

    }

}

// ---------- drawing ----------

private fun DrawScope.drawWheel(

    c: Offset,

    radius: Float,

    turn: Float,

    view: ChartView,

    planets: Map<Int, List<PlanetRow>>,

    t: WheelTexts,

    icons: Map<Planet, Painter?>,

    col: WheelColors,

    sunGate: Int?,

) {

    val innerR = radius + MID_LINE.toPx()

    val outerR = radius + OUTER_LINE.toPx()

    val line = 1.dp.toPx()

    val activated = view.gateSides

    for (i in 0 until 64) {

        // Gate i's centre sits (turn − i − 0.5) gates from the top, clockwise positive. At a
        // quarter centre such as turn 8, the edge between indices 7 and 8 lies at the top.
        val local = wrap((turn - i - 0.5f) * GATE_DEG)

        val alpha = windowAlpha(local)

        if (alpha <= 0f) continue

        val gate = Mandala.gateAt(i)

        val orbit = planets[gate].orEmpty()

        val state = activated[gate]

        withTransform({ rotate(local, c) }) {

            // Field of an activated gate, reaching down past its planets; both sides split it in half.

            if (state != null) {
                val segInner = if (orbit.isNotEmpty())
                    // The field reaches PLANET_SLOT past the innermost planet. With three planets
                    // that is 45 + 2·13 + 9 = 80dp inside the number ring.
                    radius - PLANET_R.toPx() - planetStep(orbit.size).toPx() * (orbit.size - 1) - PLANET_SLOT.toPx()
                else radius - HIGHLIGHT_INNER.toPx()
                val segOuter = radius + HIGHLIGHT_OUTER.toPx()
                // The field leaves GAP_DEG on each side: 5.625 − 0.7 = 4.925°.
                val span = GATE_DEG - 2 * GAP_DEG
                val start = -span / 2
                when {
                    state.isEmpty() -> sector(c, start, span, segInner, segOuter, col.inverse.copy(alpha = alpha * 0.55f))
                    state.size == 2 -> {
                        // Design takes the left half (negative angles) and personality the right.
                        val half = span / 2
                        sector(c, start, half, segInner, segOuter, col.design.copy(alpha = alpha * DESIGN_TINT))
                        sector(c, start + half, half, segInner, segOuter, col.personality.copy(alpha = alpha * PERSONALITY_TINT))
                    }
                    Side.DESIGN in state -> sector(c, start, span, segInner, segOuter, col.design.copy(alpha = alpha * DESIGN_TINT))
                    else -> sector(c, start, span, segInner, segOuter, col.personality.copy(alpha = alpha * PERSONALITY_TINT))
                }
            }
            // Each guide ring is drawn gate by gate, so it fades with the same window as the
            // gates.
            for (ring in listOf(innerR, outerR)) drawArc(

                col.outline, -90f - GATE_DEG / 2, GATE_DEG, false,

                topLeft = Offset(c.x - ring, c.y - ring), size = Size(ring * 2, ring * 2),

                alpha = alpha, style = Stroke(width = line)

            )

            // Tick at the gate's edge: quarter bounds longest, every 4th to the outer ring, the rest short.

            val fingerAngle = GATE_DEG / 2

            // Turning by half a gate puts the tick on the edge shared with index i − 1. Multiples
            // of 16 therefore mark the bounds of the quarters centred at 16q + 8.
            withTransform({ rotate(fingerAngle, c) }) {

                val hubEdge = c.y - innerR

                val zodiacEdge = c.y - outerR

                val lineEnd = when {

                    i % Mandala.QUARTER_GATES == 0 -> zodiacEdge - QUARTER_TICK.toPx()   // quarter: up to the quarter names

                    i % 4 == 0 -> zodiacEdge                          // every 4th — to the outer ring

                    else -> hubEdge + GATE_TICK.toPx()                // regular — short stroke

                }

                drawLine(

                    if (i % Mandala.QUARTER_GATES == 0) col.muted else col.faint,
                    Offset(c.x, hubEdge), Offset(c.x, lineEnd), line, alpha = alpha

                )

            }

            val number = if (state != null) t.numbersBold[gate] else t.numbers[gate]

            drawText(
                number, if (state != null) col.text else col.muted,
                topLeft = Offset(c.x - number.size.width / 2f, c.y - radius - number.size.height / 2f), alpha = alpha
            )

            // Ring around the Sun's current gate.
            if (sunGate != null && gate == sunGate) {
                drawCircle(col.sun, SKY_RING.toPx(), Offset(c.x, c.y - radius), alpha = alpha,
                    style = Stroke(width = SKY_STROKE.toPx()))
            }

            hexagram(c, radius - HEX_R.toPx(), gate, if (state != null) col.text else col.muted, alpha)

            // Planets: the glyph is tinted by side, centred in its box.

            val step = planetStep(orbit.size).toPx()

            // n = 0 is nearest the number ring. Past four planets, planetStep caps the spread at
            // 39dp; seven planets sit 6.5dp apart.
            orbit.forEachIndexed { n, planet ->

                val dist = radius - PLANET_R.toPx() - n * step

                val box = GLYPH.toPx()

                val tint = if (planet.side == Side.DESIGN) col.design else col.personality

                translate(c.x - box / 2, c.y - dist - box / 2) {

                    // Icon via Painter; the text glyph is the fallback.

                    icons[planet.planet]?.run {

                        draw(Size(box, box), alpha, ColorFilter.tint(tint))

                    } ?: run {

                        // getValue throws if a planet has no glyph text.
                        val label = t.glyphs.getValue(planet.planet)

                        drawText(

                            label, tint,

                            topLeft = Offset((box - label.size.width) / 2, (box - label.size.height) / 2), alpha = alpha

                        )

                    }

                }

            }

            // Amino letter, rotated by 90°.

            val letter = t.amino[gate]

            if (letter != null) {

                // The letters start AMINO_R inside the number ring and, after the 90° rotation,
                // run toward the hub.
                val lc = Offset(c.x, c.y - radius + AMINO_R.toPx())

                withTransform({ rotate(90f, lc) }) {

                    drawText(letter, col.muted, topLeft = Offset(lc.x, lc.y - letter.size.height / 2f),

                        alpha = alpha * AMINO_ALPHA)

                }

            }

        }

    }

    // Face words, one per 4 gates; a word too long for its arc goes in two lines.

    val ring = radius + FACE_R.toPx()

    // This is the arc length of 4 gates on the face ring, times FACE_FILL. For a 235dp radius it
    // is about 4·267·0.0982·0.85 ≈ 89dp.
    val faceFits = 4 * ring * GATE_RAD * FACE_FILL

    t.faces.forEachIndexed { k, word ->

        val local = wrap((turn - k * 4 - 2f) * GATE_DEG)

        val lines = t.facesSplit[k]

        val wordWidth = word.sumOf { it.size.width }

        if (lines != null && wordWidth > faceFits) {

            // The first line goes outside the face ring and the second inside it.
            arcText(c, lines[0], local, ring + FACE_LINE.toPx(), 0f, col.text)

            arcText(c, lines[1], local, ring - FACE_LINE.toPx(), 0f, col.text)

        } else arcText(c, word, local, ring, 0f, col.text)

    }

    // Quarter name q is centred at 16q + 8 gates, the turn where the wheel settles.
    t.quarters.forEachIndexed { q, word ->

        arcText(c, word, wrap((turn - q * Mandala.QUARTER_GATES - 8f) * GATE_DEG), radius + QUARTER_R.toPx(), QUARTER_SPACING.toPx(), col.muted)

    }

}

/**
 * The mini-wheel at the hub: a dot for every activated gate, coloured by side (inverse when no side,
 * personality when it is involved, design otherwise), a ring at the Sun's current gate and an arc
 * on top marking the focus.
 */

private fun DrawScope.drawMiniWheel(
    c: Offset, turn: Float, view: ChartView, col: WheelColors, sunGate: Int?,
) {
    val r = MINI_R.toPx()

    drawCircle(col.faint, r, c, style = Stroke(width = 1.dp.toPx()))

    // The span from −135° to −45° is the 90° at the top, which is the focus quarter.
    drawArc(col.muted, -135f, 90f, false,

        Offset(c.x - r, c.y - r), Size(r * 2, r * 2), style = Stroke(width = 2.dp.toPx()))

    view.gateSides.forEach { (gate, sides) ->

        val local = (turn - Wheel.wheelIndex(gate) - 0.5f) * GATE_DEG

        val swatch = when {

            sides.isEmpty() -> col.inverse

            // Personality wins when both sides are present.
            Side.PERSONALITY in sides -> col.personality

            else -> col.design

        }

        withTransform({ rotate(local, c) }) {

            drawCircle(

                swatch,
                1.6f.dp.toPx(),

                Offset(c.x, c.y - r + 4.dp.toPx()),

                )

        }

    }

    if (sunGate != null) {

        val local = (turn - Wheel.wheelIndex(sunGate) - 0.5f) * GATE_DEG

        withTransform({ rotate(local, c) }) {

            drawCircle(col.sun, 3.dp.toPx(), Offset(c.x, c.y - r), style = Stroke(width = 1.4f.dp.toPx()))

        }

    }

}

/** Text on an arc: each letter of the line rotates around the centre and lies on a circle of radius [r]. */

private fun DrawScope.arcText(c: Offset, word: List<TextLayoutResult>, center: Float, r: Float, step: Float, color: Color) {

    val fade = windowAlpha(center)

    if (fade <= 0f) return

    // Spacing counts only between letters, not after the last one.
    val width = word.sumOf { it.size.width } + step * (word.size - 1)

    var measured = -width / 2f

    word.forEach { glyph ->

        val w = glyph.size.width.toFloat()

        // The offset along the arc from the word centre, divided by r, is the letter's angle in
        // radians. Letters therefore run clockwise, left to right across the top.
        val local = center + Math.toDegrees(((measured + w / 2f) / r).toDouble()).toFloat()

        // A word near a fade edge dims letter by letter and is never brighter than at its centre.
        val a = minOf(fade, windowAlpha(local))                // per letter as well as for the whole word

        if (a > 0f) withTransform({ rotate(local, c) }) {

            drawText(glyph, color, topLeft = Offset(c.x - w / 2f, c.y - r - glyph.size.height / 2f), alpha = a)

        }

        measured += w + step

    }

}

/**
 * The hexagram of [gate], centred [dist] above [c]: line 1 at the bottom, a yang line whole,
 * a yin line broken into two halves.
 */

private fun DrawScope.hexagram(c: Offset, dist: Float, gate: Int, color: Color, alpha: Float) {

    val w = HEX_W.toPx()

    val h = HEX_H.toPx()

    val lineH = HEX_LINE.toPx()

    val gap = HEX_GAP.toPx()

    // Six rows leave five gaps. With 13dp height and 1.5dp rows, the step is 2.3dp.
    val step = (h - lineH) / 5                   // the first and last rows touch the edges

    val left = c.x - w / 2

    // y grows downward, so this is the hexagram's bottom edge. Row 1 lies on it and row 6 ends at
    // the top edge.
    val top0 = c.y - dist + h / 2

    for (row in 1..6) {

        val y = top0 - lineH - (row - 1) * step

        if (Mandala.isYang(gate, row)) {

            drawRect(color, Offset(left, y), Size(w, lineH), alpha = alpha)

        } else {

            // Each half of a broken row is (12 − 3) / 2 = 4.5dp.
            val half = (w - gap) / 2

            drawRect(color, Offset(left, y), Size(half, lineH), alpha = alpha)

            drawRect(color, Offset(left + half + gap, y), Size(half, lineH), alpha = alpha)

        }

    }

}

/** Ring sector between [inner] and [outer]; [start] and [sweep] in degrees from the top. */

private fun DrawScope.sector(c: Offset, start: Float, sweep: Float, inner: Float, outer: Float, color: Color) {

    val band = Path()

    // start − 90 converts degrees from the top into Compose's angle from three o'clock.
    // forceMoveTo starts a fresh subpath at the outer arc.
    band.arcTo(Rect(c, outer), start - 90f, sweep, forceMoveTo = true)

    // The inner arc runs backwards, from end to start, so the two arcs and the closing line
    // enclose the band.
    band.arcTo(Rect(c, inner), start - 90f + sweep, -sweep, forceMoveTo = false)

    band.close()

    drawPath(band, color)

}

/**
 * Opacity by distance in degrees from the top: full in the focus, fading to the neighbours,
 * then fading again to the far gates.
 */

private fun windowAlpha(deg: Float): Float {

    val d = abs(deg)

    return when {

        // The focus spans ±44.5°, just inside the 90° of one quarter (16 × 5.625°).
        d <= 44.5f -> 1f

        // Opacity falls linearly from 1 to NEIGHBOR_ALPHA over 3°. At 46° it is 1 − 1.5·0.7/3 =
        // 0.65.
        d <= 44.5f + 3f -> 1f - (d - 44.5f) * (1f - NEIGHBOR_ALPHA) / 3f

        d <= TAP_LIMIT -> NEIGHBOR_ALPHA

        // Opacity falls from NEIGHBOR_ALPHA at 62° to FAR_ALPHA at 84°. Both ends meet the
        // neighbouring cases, so the curve has no jumps.
        d <= TAP_LIMIT + 22f -> FAR_ALPHA + (TAP_LIMIT + 22f - d) * (NEIGHBOR_ALPHA - FAR_ALPHA) / 22f

        else -> FAR_ALPHA
    }
}

/** Rolls to the nearest quarter; a fast release adds one more in the direction of the throw. */

internal suspend fun settle(turn: Animatable<Float, AnimationVector1D>, velocity: Float) {

    var nearest = nearestQuarter(turn.value)

    // A fast forward release must end beyond the current turn. At turn 10 with velocity 5, the
    // nearest quarter 8 is behind, so the target becomes 24. At turn 20 the nearest quarter, 24,
    // is already ahead and stays.
    if (velocity > FLING && nearest <= turn.value) nearest += Mandala.QUARTER_GATES

    // This mirrors the forward case. At most one branch changes the target, since velocity cannot
    // be above FLING and below −FLING at once.
    val target = if (velocity < -FLING && nearest >= turn.value) nearest - Mandala.QUARTER_GATES else nearest

    // The velocity is in gates per second, the same unit as turn, so the spring starts at the
    // speed of the release.
    turn.animateTo(target, spring(dampingRatio = 0.9f, stiffness = 160f), velocity)

}

// ---------- helpers ----------

/** Centre of a quarter, in gates: quarters are 16 gates wide. */

private fun quarterCenter(quarter: Float): Float = quarter * Mandala.QUARTER_GATES + 8f

/** The quarter nearest to the current turn. */

internal fun nearestQuarter(turn: Float): Float =

    quarterCenter(round((turn - 8f) / Mandala.QUARTER_GATES))

/** Spacing of planets in one gate: beyond four they share three steps. */

private fun planetStep(count: Int): Dp =
    if (count <= 4) PLANET_STEP else PLANET_STEP * 3 / (count - 1)

/** Brings an angle into -180..180 degrees. */

private fun wrap(deg: Float): Float = ((deg + 180f) % 360f + 360f) % 360f - 180f
