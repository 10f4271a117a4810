package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.app.theme.centered
import kotlin.math.ceil

private val AXIS_LEFT = 36.dp
private val AXIS_BOTTOM = 20.dp
private val PAD_TOP = 8.dp
private val PAD_RIGHT = 12.dp
private const val MAX_DOTS = 15
private const val HIDDEN_ALPHA = 0.35f

/**
 * Line chart of [series] over [years]: one colored line per visible series, with dots on the points
 * when there are few years. Series values are fractions (0..1) shown as percent. The y-axis uses the
 * finest step of 5/10/20/25 % that covers the highest point in at most five steps; the x-axis labels
 * the years, thinned out to fit the width. With [showLegend], clickable chips hide or show a series.
 */
@Composable
internal fun LineTrend(
    years: List<Int>,
    series: List<TrendSeries>,
    modifier: Modifier = Modifier,
    height: Dp = 180.dp,
    showLegend: Boolean = true,
) {
    val measurer = rememberTextMeasurer()
    val tickStyle = TextStyle(color = Palette.textMuted, fontSize = 10.sp)
    val outline = Palette.outline
    val bg = Palette.background

    // Names of the series hidden via the legend; reset whenever the set of series names changes.
    val keys = series.map { it.name }
    val hidden = remember(keys) { mutableStateListOf<String>() }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showLegend) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                series.forEach { s ->
                    val isHidden = s.name in hidden
                    val pill = RoundedCornerShape(50)
                    Row(
                        modifier = Modifier
                            .alpha(if (isHidden) HIDDEN_ALPHA else 1f)
                            .border(1.dp, Palette.outline, pill).clip(pill)
                            .clickable { if (isHidden) hidden.remove(s.name) else hidden.add(s.name) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(10.dp).background(s.color))
                        Text(
                            s.name, color = Palette.text,
                            style = centered.copy(fontSize = 12.sp),
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
            val plotLeft = AXIS_LEFT.toPx()
            val plotBottom = size.height - AXIS_BOTTOM.toPx()
            val plotRight = size.width - PAD_RIGHT.toPx()
            val plotTop = PAD_TOP.toPx()
            val h = plotBottom - plotTop   // plot height
            val w = plotRight - plotLeft   // plot width

            // Finest step whose ceiling covers the highest point (in %) within five steps.
            val maxPct = series.flatMap { it.values }.maxOrNull()?.times(100f) ?: 0f
            val candidates = listOf(5f, 10f, 20f, 25f)
            // Values are fractions, so maxPct is at most 100, and 25 then always qualifies because
            // 100 / 25 = 4. Example: maxPct 37 rejects 5 (8 steps) and takes 10 (4 steps), so
            // maxVal is 40.
            val step = candidates.first { ceil(maxPct / it) <= 5f }
            // With no values or all zeros, maxPct is 0 and maxVal is raised to step, so yAt never
            // divides by zero.
            val maxVal = (ceil(maxPct / step) * step).coerceIn(step, 100f)
            var p = 0f
            // The 0.01 tolerance keeps float accumulation of p from skipping the top gridline at
            // maxVal.
            while (p <= maxVal + 0.01f) {
                // This reduces to p / maxVal, so the line for maxVal sits at plotTop and the line
                // for 0 % sits at plotBottom.
                val y = plotTop + h * (1f - p / 100f * 100f / maxVal)
                drawLine(outline, Offset(plotLeft, y), Offset(plotLeft + w, y), strokeWidth = 1f)
                val lay = measurer.measure("${p.toInt()} %", tickStyle)  // y-axis labels on the left
                drawText(
                    lay,
                    topLeft = Offset(plotLeft - lay.size.width - 6.dp.toPx(), y - lay.size.height / 2f),
                )
                p += step
            }

            // A single year is centred, which also avoids dividing by zero when years.size - 1 is
            // 0.
            fun xAt(i: Int): Float =
                plotLeft + (if (years.size <= 1) w / 2f else w * i / (years.size - 1))

            fun yAt(v: Float): Float =
                plotTop + h * (1f - v * 100f / maxVal)

            // Smallest year step whose labels (about four digits wide, with spacing) fit the plot width.
            val step2 = listOf(1, 2, 5, 10, 20, 50, 100).first {
                (years.size + it - 1) / it <= (w / (measurer.measure("0000", tickStyle).size.width * 1.6f))
                    .toInt().coerceAtLeast(2)
            }
            years.forEachIndexed { i, y ->
                if (y % step2 == 0 || step2 <= 1) {
                    val lay = measurer.measure("$y", tickStyle)
                    drawText(
                        lay,
                        topLeft = Offset(xAt(i) - lay.size.width / 2f, plotTop + h + 6.dp.toPx()),
                    )
                }
            }

            val strokeW = 2.dp.toPx()
            val dotR = 3.5.dp.toPx()
            // Draw only the series not hidden via the legend; value index i maps to the year index.
            series.filter { it.name !in hidden }.forEach { s ->
                val path = Path()
                // Value i is placed at the x of year index i, so each series is expected to hold
                // one value per year in the same order.
                s.values.forEachIndexed { i, v ->
                    val x = xAt(i); val yy = yAt(v)
                    if (i == 0) path.moveTo(x, yy) else path.lineTo(x, yy)
                }
                drawPath(
                    path, color = s.color,
                    style = Stroke(strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
                // Dots only when there are few years.
                if (years.size <= MAX_DOTS) {
                    s.values.forEachIndexed { i, v ->
                        val x = xAt(i); val yy = yAt(v)
                        // The larger circle in the background colour is drawn first, so each dot
                        // is ringed and stands apart from the lines under it.
                        drawCircle(bg, radius = dotR + 1.5.dp.toPx(), center = Offset(x, yy))
                        drawCircle(s.color, radius = dotR, center = Offset(x, yy))
                    }
                }
            }
        }
    }
}
