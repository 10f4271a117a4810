package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.app.theme.centered
import java.time.Instant

private val LABEL = 96.dp

/** One labelled row: a dot + name, then a period strip filling the rest, then an expand arrow. */
@Composable fun StripRow(color: Color, name: String, periods: List<Period>, from: Instant, to: Instant,
    now: Instant, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Seconds between from and to; to must be later than from, since equal instants leave every
    // position dividing by zero.
    val span = (to.epochSecond - from.epochSecond).toFloat()
    val channelEmpty = Palette.channelEmpty
    val background = Palette.background
    val text = Palette.text
    // A row with no periods shows its name muted.
    val empty = periods.isEmpty()
    Row(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.width(LABEL), verticalAlignment = Alignment.CenterVertically) {
            Dot(color, 0.dp); Text(" $name", color = if (empty) Palette.textMuted else Palette.text,
                fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = centered)
        }
        // Position of an instant as a fraction of the from..to span
        val frac = { t: Instant -> (t.epochSecond - from.epochSecond).toDouble() / span }
        Canvas(Modifier.weight(1f).height(16.dp).stripPicture(channelEmpty,
            periods.map { Triple(frac(it.start), frac(it.end), color) }, 7, frac(now), text,
            LABEL.value.toInt())) {
            val r = CornerRadius(3.dp.toPx())
            // Paint order matters: empty track first, then periods, then divider lines across
            // them, then the now marker on top.
            drawRoundRect(channelEmpty, cornerRadius = r)
            for (p in periods) {
                // Example: with a span of 604800 s and a width of 700 px, a start 129600 s after
                // from gives x0 = 150.
                val x0 = (p.start.epochSecond - from.epochSecond) / span * size.width
                val x1 = (p.end.epochSecond - from.epochSecond) / span * size.width
                // At least 2 px wide so very short periods stay visible.
                drawRoundRect(color, Offset(x0, 0f), Size(maxOf(x1 - x0, 2f), size.height), r)
            }
            // Six lines split the strip into seven equal parts, matching the 7 given to
            // stripPicture.
            for (i in 1 until 7) drawLine(background, Offset(size.width * i / 7, 0f),
                Offset(size.width * i / 7, size.height), 1.dp.toPx())
            val nx = (now.epochSecond - from.epochSecond) / span * size.width
            // Extends 3 px past the top and bottom edges.
            drawLine(text, Offset(nx, -3f), Offset(nx, size.height + 3f), 2.dp.toPx())
        }
        Icon(if (selected) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null,
            Modifier.padding(start = 4.dp).size(16.dp), tint = Palette.textMuted)
    }
}
