package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette

private val YEAR_ROW = 16.dp
private val YEAR_GAP = 6.dp
private val YEAR_SCALE = 12.dp

@Composable
fun YearStrip(
    plot: YearPlot,
    week: Seasons.YearWeek? = null,
    set: Set<Seasons.Pattern>? = null,
    onTap: ((Double) -> Unit)? = null,
) {
    val empty = Palette.channelEmpty
    val bg = Palette.background
    val mark = Palette.text
    val grid = Palette.text.copy(alpha = 0.14f)
    val small = Palette.textMuted
    // A given pattern set drops the type band entirely, which also hides its "Тип" label, keeping
    // both columns in step.
    val types = if (set != null) emptyList() else plot.types

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.padding(end = 6.dp), verticalArrangement = Arrangement.spacedBy(YEAR_GAP)) {
            // This spacer matches the month band's height so each label lines up with its track.
            Box(Modifier.height(YEAR_SCALE))
            plot.rows.forEach { (ai, _, _) -> YearLabel(transitCenterName(ai)) }
            if (types.isNotEmpty()) YearLabel("Тип")
        }
        Column(
            Modifier.weight(1f)
            // Taps report the tapped fraction of the width; the handler restarts when the year changes.
                .then(if (onTap != null) Modifier.pointerInput(plot.year) {
                    // The fraction is in 0..1 across the track width; a tap at 150 px on a 300 px
                    // column reports 0.5.
                    detectTapGestures { off -> onTap((off.x / size.width).toDouble()) }
                } else Modifier),
            verticalArrangement = Arrangement.spacedBy(YEAR_GAP),
        ) {
            // Month band: each label takes width in proportion to its span.
            Row(
                Modifier.fillMaxWidth().height(YEAR_SCALE),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each month's week count is used as a layout weight, and Compose rejects
                // non-positive weights, so every month needs at least one week.
                plot.months.forEachIndexed { i, (name, weeks) ->
                    Text(name, Modifier.weight(weeks.toFloat()),
                        color = if (i == 0) Palette.text else small, fontSize = 9.sp,
                        fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center, lineHeight = 12.sp, softWrap = false, maxLines = 1)
                }
            }
            // Drawn on top of every track.
            val overlay: DrawScope.() -> Unit = { yearStripDraw(week, plot, mark, grid) }
            // One track per transit row.
            plot.rows.forEach { (_, from, to) ->
                Canvas(Modifier.fillMaxWidth().height(YEAR_ROW)) {
                    drawRoundRect(bg, cornerRadius = CornerRadius(12.dp.toPx()))
                    val h = 6.dp.toPx()
                    val mid = size.height / 2
                    drawLine(empty, Offset(0f, mid), Offset(size.width, mid),
                        strokeWidth = 2.dp.toPx())
                    // Spans from `to` are painted after those from `from` and cover them where
                    // they overlap.
                    for (b in from + to) {
                        // `a` and `b` are fractions of the width; on a 400 px track, a = 0.25
                        // starts the bar at 100 px.
                        val x = b.a.toFloat() * size.width
                        drawRoundRect(b.color, topLeft = Offset(x, mid - h / 2),
                            size = Size((b.b.toFloat() * size.width - x).coerceAtLeast(h), h),
                            cornerRadius = CornerRadius(h / 2))
                    }
                    // The overlay is drawn last so the week mark and grid sit above the bars.
                    overlay()
                }
            }
            // Type band under the tracks.
            if (types.isNotEmpty()) Canvas(Modifier.fillMaxWidth().height(YEAR_ROW)) {
                val h = 6.dp.toPx()
                drawLine(empty, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                    strokeWidth = 2.dp.toPx())
                for (b in types) {
                    val x = b.a.toFloat() * size.width
                    drawRoundRect(b.color, topLeft = Offset(x, size.height / 2 - h / 2),
                        size = Size((b.b.toFloat() * size.width - x).coerceAtLeast(h), h),
                        cornerRadius = CornerRadius(h / 2))
                }
                overlay()
            }
        }
    }
}
