/*
 * Renders a donut chart composable: a title and divider, a legend row per slice with its colour
 * and percentage, and then a fixed square ring whose slices run clockwise from the top. The
 * largest slice is drawn thicker and pushed outward, and its percentage and name fill the centre.
 * Two loops walk the same angles, each starting at -90 degrees and advancing by share times 360.
 * One draws the arcs in the Canvas and the other places percentage labels in composition, so both
 * must keep the same order and arithmetic for each label to sit on its arc. Shares are fractions
 * of 1.
 */
package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.screens.Formats
import hd.app.theme.Palette
import hd.app.theme.centered
import kotlin.math.cos
import kotlin.math.sin

/**
 * Slices with a share under 0.03 (under 10.8 degrees of ring) get no label on the ring, though the
 * legend still lists them.
 */
private val LABEL_MIN = 0.03f
private val SIZE   = 200.dp
private val RING   = 34.dp   // толщина кольца (донат)
private val POP    = 10.dp   // на сколько вылезает самый большой сегмент
private val GAP    = 2.dp    // зазор между сегментами

/**
 * Донатная диаграмма с метками: в центре – процент самой большой доли,
 * рядом со средней линией каждого сегмента – его процент. Самый большой сегмент
 * вынесен и чуть толще. Над диаграммой – цветная легенда со своими процентами.
 */
@Composable
fun Donut(title: String, slices: List<DonutSlice>) {
    // maxBy throws on an empty list, so slices must not be empty. On a tie it returns the first
    // largest slice, and the identity checks below pop only that one instance.
    val biggest = slices.maxBy { it.share }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(color = Palette.outline)
        // Легенда идёт над диаграммой, в том же порядке, что и сектора.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            slices.forEach { slice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(10.dp).background(slice.color))
                    Text(
                        slice.name,
                        style = centered.copy(fontSize = 12.sp),
                        modifier = Modifier.padding(start = 8.dp).weight(1f),
                        color = Palette.text
                    )
                    Text(
                        percent(slice.share),
                        style = centered.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        ),
                        color = Palette.text
                    )
                }
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth().height(SIZE + 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Кольцо на фиксированном квадрате.
            Box(modifier = Modifier.size(SIZE), contentAlignment = Alignment.TopStart) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val ring = RING.toPx()
                    val pop = POP.toPx()
                    // Radius of the ring's centre line for a normal slice, leaving room for the
                    // pop and half the stroke. On a 200 px square with a 34 px ring and 10 px pop
                    // this is 100 - 10 - 17 = 73.
                    val base = size.minDimension / 2 - pop - ring / 2 // средняя линия большинства сегментов
                    // Turns the 2 dp arc length into an angle at radius base. At 73 px that is
                    // 2/73 rad, about 1.57 degrees.
                    val gapDeg = Math.toDegrees((GAP.toPx() / base).toDouble()).toFloat()
                    var start = -90f
                    for (s in slices) {
                        val sweep = s.share * 360f
                        // Empty or negative slices draw nothing but still move start, so the
                        // angles stay in step with the label loop.
                        if (sweep <= 0f) { start += sweep; continue }
                        // Identity comparison, so an equal-valued slice that is not the chosen
                        // biggest stays at normal thickness.
                        val extra = if (s === biggest) pop else 0.dp.toPx()
                        // The biggest slice's stroke is ring + pop wide and its centre line moves
                        // out by pop/2. Its inner edge therefore stays at base - ring/2 like the
                        // others, and its outer edge reaches base + ring/2 + pop, which is the
                        // edge of the square.
                        val mid = base + extra / 2
                        // A share of 1 or more fills the whole circle, so no gap is cut.
                        val g = if (s.share >= 1f) 0f else gapDeg // единственный сегмент – строго сплошной
                        // Half the gap is trimmed from each end, so neighbours end up gapDeg
                        // apart. The sweep is clamped to at least 0.5 degrees so that a very thin
                        // slice still shows.
                        drawArc(
                            color = s.color,
                            startAngle = start + g / 2,
                            sweepAngle = (sweep - g).coerceAtLeast(0.5f),
                            useCenter = false,
                            topLeft = Offset(center.x - mid, center.y - mid),
                            size = Size(mid * 2, mid * 2),
                            style = Stroke(width = ring + extra, cap = StrokeCap.Butt)
                        )
                        start += sweep
                    }
                }
                // В центре – только главное: процент о котором речь идёт и к чему он относится
                // (ширина чуть меньше внутренней дыры, чтобы влезало).
                Column(
                    modifier = Modifier.align(Alignment.Center).width(SIZE - (POP + RING) * 2 - 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The centre column is SIZE - 2 × (POP + RING) - 8 dp wide, 200 - 88 - 8 = 104
                    // dp, which keeps this text inside the hole.
                    Text(
                        percent(biggest.share),
                        style = centered.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                        color = Palette.text
                    )
                    Text(
                        biggest.name,
                        style = centered.copy(fontSize = 10.sp, lineHeight = 12.sp, textAlign = TextAlign.Center),
                        color = Palette.textMuted,
                        maxLines = 2
                    )
                }
                // Метка процента – на средней линии своего сегмента.
                var start = -90f
                for (s in slices) {
                    val sweep = s.share * 360f
                    if (s.share >= LABEL_MIN) {
                        // Minus 90 degrees points up, and screen y grows downward, so increasing
                        // angles go clockwise like the arcs.
                        val angle = Math.toRadians((start + sweep / 2).toDouble())
                        // The same radius as base and mid, computed in dp: 100 - 10 - 17 = 73 dp,
                        // or 78 dp for the biggest slice. The label is then offset from the box
                        // centre by this radius times the cosine and sine of the angle.
                        val object_center_distance = SIZE / 2 - POP - RING / 2 + if (s === biggest) POP / 2 else 0.dp
                        val dx = object_center_distance * cos(angle).toFloat()
                        val dy = object_center_distance * sin(angle).toFloat()
                        Text(
                            percent(s.share),
                            style = centered.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .offset(dx, dy)
                                .background(Palette.background, shape = RoundedCornerShape(50))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                            color = Palette.text
                        )
                    }
                    // Advances for unlabeled slices too, so later labels stay on their own arcs.
                    start += sweep
                }
            }
        }
    }
}

/**
 * Multiplies the share by 100 with one decimal and a literal percent sign, using the Formats.ru
 * locale, so 0.256 becomes 25.6 followed by a space and %.
 */
private fun percent(share: Float): String = String.format(Formats.ru, "%.1f %%", share * 100)
