package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Mandala
import hd.app.data.MOTIVATION_NAMES
import hd.app.data.SkyWindow
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.engine.Wheel
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.floor

/**
 * Top half of a rotating sky dial: gates radiate outward from a hub that sits
 * below the panel's bottom centre, fanning up. The current gate is lit at the
 * top with its line; each gate is split into six colour sectors labelled with
 * their motivation word, the current colour highlighted.
 */
@Composable
fun SkyDial(window: SkyWindow?, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val base = MaterialTheme.typography.bodyMedium
    val textColor = Palette.text
    val dim = Palette.textMuted
    val hair = Palette.faint
    val stone = Palette.outline
    val steel = Palette.centerG

    /** Continuous position (fractional gate units), animated toward [window]. */
    val rotation = remember { Animatable(Float.NaN) }
    LaunchedEffect(window?.gate) {
        val target = (window ?: return@LaunchedEffect).let { w ->
            Wheel.wheelIndex(w.gate) + 0.5f
        }
        // NaN means no gate has been shown yet, so the first one snaps into place without a sweep.
        if (rotation.value.isNaN()) {
            rotation.snapTo(target)
        } else {
            // Shortest way around the wheel.
            val wrapped = (target - rotation.value).mod(64f)
            // Gaps above half the wheel turn the other way. A gap of exactly 32 turns forward. The
            // position is never wrapped back, so it can grow past 64 or below 0.
            val diff = if (wrapped > 32f) wrapped - 64f else wrapped
            rotation.animateTo(rotation.value + diff, spring(dampingRatio = 0.9f, stiffness = 140f))
        }
    }

    BoxWithConstraints(modifier.fillMaxWidth()) {
        val sidePadding = Sizes.screenPadding
        val bleed = Sizes.screenPadding
        // Ring radius from the full width including the side padding.
        val r = (maxWidth + bleed * 2) * NUMBER_SHARE

        Canvas(Modifier.fillMaxWidth().height(dialHeight(r))) {
            val win = window ?: return@Canvas
            val ang = rotation.value
            if (ang.isNaN()) return@Canvas
            // The hub sits below the canvas, so the top of the number track is TOP from the canvas
            // top.
            val hub = Offset(size.width / 2f, (TOP + OUTER + r).toPx())
            val ring = r.toPx()
            val ringOuter = ring + OUTER.toPx()   // gate-number track
            val ringInner = ring - BAND.toPx()    // colour-tick track
            val stroke = 1.dp.toPx()
            // Ghost sectors fan past the panel edges — clip to the screen.
            clipRect(-sidePadding.toPx(), 0f, size.width + sidePadding.toPx(), size.height) {
                // k runs over gate slots. Slot c is the one at or just clockwise of the top, and
                // two slots are drawn on each side.
                val c = floor(ang - 0.5f).toInt()
                for (k in (c - 2)..(c + 2)) {
                    // This is the angle of slot k's centre from straight up. With ang = 10.5, slot
                    // 10 gives 0° and slot 11 gives -22.5°.
                    val off = (ang - k - 0.5f) * GATE_DEG
                    val a = dialAlpha(off.absoluteValue)
                    // Fully faded gates are skipped before any text is measured.
                    if (a <= 0f) continue
                    val gate = Mandala.gateAt(k)
                    // During a sweep the gate lights only once it is within half a gate of the
                    // top.
                    val lit = gate == win.gate && off.absoluteValue < GATE_DEG / 2
                    // colour sectors 1–6 across the gate; each word is turned 90°
                    // so it runs from the ring inward toward the hub.
                    for (j in 1..6) {
                        // This is the centre angle of sector j. Sector 1 sits 9.375° clockwise of
                        // the gate centre and sector 6 sits 9.375° anticlockwise.
                        val tickOff = off + GATE_DEG / 2 - (j - 0.5f) * COLOR_DEG
                        val hot = lit && j == win.color
                        if (hot) {
                            sector(hub, tickOff - COLOR_DEG / 2, COLOR_DEG, ringInner, ring,
                                steel.copy(alpha = LIT_ALPHA * a))
                        }
                        // getValue throws if any colour from 1 to 6 has no name.
                        val word = "${j} · ${MOTIVATION_NAMES.getValue(j)}"
                        val wordLayout = measurer.measure(
                            word,
                            base.copy(
                                fontSize = 9.5.sp,
                                fontWeight = if (hot) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                        )
                        rotate(tickOff, hub) {
                            // Half the text height is subtracted so the turned word stays centred
                            // on the radial line.
                            val wordPos = Offset(hub.x, hub.y - ring + LABEL_IN.toPx())
                            rotate(90f, wordPos) {
                                drawText(
                                    wordLayout,
                                    color = if (hot) textColor else dim,
                                    topLeft = Offset(wordPos.x, wordPos.y - wordLayout.size.height / 2f),
                                    alpha = a,
                                )
                            }
                            // Each divider sits on the clockwise edge of its sector. Sector 1's
                            // edge is the gate boundary drawn below, so it is skipped.
                            if (j > 1) {
                                rotate(COLOR_DEG / 2, hub) {
                                    drawLine(hair, Offset(hub.x, hub.y - ring),
                                        Offset(hub.x, hub.y - ringInner), stroke, alpha = a)
                                }
                            }
                        }
                    }
                    // gate sector rim, boundary line and number — all on the same
                    // tilt, so they ride the sweep together.
                    rotate(off, hub) {
                        for (rr in listOf(ringOuter, ring, ringInner)) {
                            // drawArc measures 0° at three o'clock, so -90° centres the arc
                            // straight up.
                            drawArc(
                                color = if (rr == ringInner) hair else stone,
                                startAngle = -90f - GATE_DEG / 2,
                                sweepAngle = GATE_DEG,
                                useCenter = false,
                                topLeft = Offset(hub.x - rr, hub.y - rr),
                                size = Size(rr * 2, rr * 2),
                                alpha = a,
                                style = Stroke(width = stroke),
                            )
                        }
                        // Only the clockwise edge is drawn. The next gate's line supplies the
                        // other edge.
                        rotate(GATE_DEG / 2, hub) {
                            drawLine(dim, Offset(hub.x, hub.y - ringOuter),
                                Offset(hub.x, hub.y - ringInner), stroke, alpha = a)
                        }
                        val numInk = if (lit) textColor else dim
                        val numText = if (lit) "$gate.${win.line}" else "$gate"
                        val numLayout = measurer.measure(
                            numText,
                            base.copy(
                                fontSize = if (lit) 17.sp else 14.sp,
                                fontWeight = if (lit) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                        )
                        drawText(
                            numLayout, color = numInk,
                            topLeft = Offset(
                                hub.x - numLayout.size.width / 2f,
                                hub.y - ring - OUTER.toPx() / 2 - numLayout.size.height / 2f,
                            ),
                            alpha = a,
                        )
                    }
                }
            }
        }
    }
}

private val TOP = 4.dp          // margin above the gate-number track
private val OUTER = 32.dp       // gate-number track thickness
private val BAND = 100.dp       // word+tick band thickness
private val LABEL_IN = 6.dp     // word start, inset from the number track
private const val GATE_DEG = 22.5f // on-screen angle per gate
private const val COLOR_DEG = GATE_DEG / 6 // one of the six colour sectors in a gate
private const val LIT_ALPHA = 0.5f  // steel lift on the lit colour sector
private const val NEIGHBOR_ALPHA = 0.45f // alpha of the neighbouring gates
private const val NUMBER_SHARE = 0.60f // ring radius as a share of the padded width

/** Panel height: hub depth minus how far the inner band rises at [EDGE_DEG], plus a small margin. */
private fun dialHeight(r: Dp): Dp =
    TOP + OUTER + r - (r - BAND) * cos(Math.toRadians(EDGE_DEG.toDouble())).toFloat() + 4.dp

private fun DrawScope.sector(
    center: Offset,
    startDeg: Float,
    sweepDeg: Float,
    inner: Float,
    outer: Float,
    color: Color,
) {
    val path = Path()
    val oval = Rect(center, outer)
    // The outer arc runs forward and the inner arc runs back, so closing the path joins them into
    // a ring wedge.
    path.arcTo(oval, startDeg - 90f, sweepDeg, forceMoveTo = true)
    path.arcTo(Rect(center, inner), startDeg - 90f + sweepDeg, -sweepDeg, forceMoveTo = false)
    path.close()
    drawPath(path, color)
}

/** Fade with angular distance from the gate-centred-on-top window. */
private fun dialAlpha(absDeg: Float): Float = when {
    // Full strength within half a gate, then a 2° ramp down to 0.45. The value holds at 0.45 until
    // 36° and reaches 0 at 48°. Each step meets the next without a jump.
    absDeg <= GATE_DEG / 2 -> 1f
    absDeg <= GATE_DEG / 2 + 2f -> 1f - 0.55f * (absDeg - GATE_DEG / 2) / 2f
    absDeg <= 36f -> NEIGHBOR_ALPHA
    absDeg <= 48f -> (48f - absDeg) * NEIGHBOR_ALPHA / 12f
    else -> 0f
}

private const val EDGE_DEG = 45f // edge angle used for the panel height
