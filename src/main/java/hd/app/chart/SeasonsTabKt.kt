package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.HdType
import kotlin.math.max

private val YEAR_GAP = 6.dp

// Bars of seasons outside the highlighted set are dimmed.
private fun alphaOf(highlight: Set<Seasons.Pattern>?, bar: YearBar): Float =
    bar.alpha * (if (highlight != null && bar.season !in highlight) 0.22f else 1f)

// Overlay of the year strip: the selected week as a band and the "now" marker,
// both reaching half a gap beyond the strip.
private fun DrawScope.drawYearOverlay(
    week: Seasons.YearWeek?,
    plot: YearPlot,
    nowColor: Color,
    weekColor: Color,
) {
    // With a 6dp gap, the band and the marker reach 3dp above and below the strip, into half the
    // gap on each side.
    val gap = YEAR_GAP.toPx()
    val half = gap / 2
    if (week != null) {
        // Clamping to 0..1 keeps a week that starts or ends outside the plotted span inside the
        // strip. For example, at(start) = -0.05 is drawn from x = 0.
        val x0 = plot.at(week.start).coerceIn(0.0, 1.0).toFloat() * size.width
        val x1 = plot.at(week.end).coerceIn(0.0, 1.0).toFloat() * size.width
        // The 2px minimum keeps a week whose ends map to the same x still visible as a sliver.
        drawRect(
            color = weekColor,
            topLeft = Offset(x0, -half),
            size = Size(max(x1 - x0, 2f), size.height + 2 * half),
        )
    }
    // Unlike the week band, this value is not clamped, so a now outside 0..1 lands off the strip.
    val nowX = plot.now.toFloat() * size.width
    drawLine(
        color = nowColor,
        start = Offset(nowX, -half),
        end = Offset(nowX, size.height + half),
        strokeWidth = 2.dp.toPx(),
    )
}

// Track of the year strip: background, thin bars as lines, thick bars as
// rounded blocks, tick marks, then the overlay on top.
private fun DrawScope.drawYearTrack(
    trackColor: Color,
    lines: List<YearBar>,
    blocks: List<YearBar>,
    plot: YearPlot,
    overlay: DrawScope.() -> Unit,
    highlight: Set<Seasons.Pattern>?,
    tickColor: Color,
) {
    val trackHeight = 10.dp.toPx()
    val top = (size.height - trackHeight) / 2
    val radius = CornerRadius(3.dp.toPx())
    drawRoundRect(
        color = trackColor,
        topLeft = Offset(0f, top),
        size = Size(size.width, trackHeight),
        cornerRadius = radius,
    )
    for (bar in lines) {
        drawLine(
            color = bar.color.copy(alpha = alphaOf(highlight, bar)),
            start = Offset(bar.a.toFloat() * size.width, size.height / 2),
            end = Offset(bar.b.toFloat() * size.width, size.height / 2),
            strokeWidth = 2.dp.toPx(),
        )
    }
    // Blocks are drawn after lines, so where they overlap a block covers the line.
    for (bar in blocks) {
        val x = bar.a.toFloat() * size.width
        drawRoundRect(
            color = bar.color.copy(alpha = alphaOf(highlight, bar)),
            topLeft = Offset(x, top),
            size = Size(max(bar.b.toFloat() * size.width - x, 2f), trackHeight),
            cornerRadius = radius,
        )
    }
    for (tick in plot.ticks) {
        val x = tick.toFloat() * size.width
        drawLine(
            color = tickColor,
            start = Offset(x, top),
            end = Offset(x, top + trackHeight),
            strokeWidth = 1.dp.toPx(),
        )
    }
    // The overlay is drawn last, so it stays on top of bars and ticks.
    overlay()
}

@Composable
fun YearLegend(plot: YearPlot, showTypes: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        val muted = Palette.textMuted
        if (plot.hasEarth) {
            Text(
                "Ярко — неделю держит Солнце, бледно — Земля.",
                color = muted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        // The type row is skipped when disabled or when there is nothing to list.
        if (showTypes && plot.shownTypes.isNotEmpty()) {
            Text(
                buildAnnotatedString {
                    append("Вы как:")
                    for (type in plot.shownTypes) {
                        append("  ")
                        withStyle(SpanStyle(color = typeColor(type))) {
                            append("●")
                        }
                        // Non-breaking spaces keep each type name on one line.
                        append("\u00a0" + typeName(type).replace(' ', '\u00a0'))
                    }
                },
                color = muted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
    }
}
