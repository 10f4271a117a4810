package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.TransitSpan
import hd.app.data.TransitWeek
import hd.app.theme.Palette
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

// Card for the span active at `now`: bridged gaps and defined centres with their end times,
// or the next span that defines a centre when nothing is defined now.
@Composable
private fun NowTransit(chart: Chart, list: List<TransitSpan>, now: Instant, id: ZoneId, since: Instant, to: Instant) {
    // Spans are half-open, from start inclusive to end exclusive. When no span covers `now`, the
    // whole card is skipped.
    val span = list.firstOrNull { now >= it.start && now < it.end } ?: return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.channelEmpty).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Сейчас", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (span.bridged > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(Palette.bridge)
                val gaps = TransitWeek.gapCount(chart)
                // A chart with a single gap gets the short heading. Counts only make sense when
                // there is more than one gap.
                val head = if (gaps > 1) "Закрыто разрывов: ${span.bridged} из $gaps" else "Разрыв закрыт"
                // The end time is when any gap stops being bridged, not when this particular count
                // changes.
                Text("  $head — до ${untilText(periodsOf(list, { it.bridged > 0 }, { _, _ -> false }), now, id, to)}", color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        // A span with bridged gaps but no centres takes the else branch, which then shows no rows.
        if (span.centers.isEmpty() && span.bridged == 0) {
            Text("Транзиты не определяют ни одного вашего открытого центра.", color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
            // Looks only at spans starting after `now`. Bridges alone don't count. If there are
            // none, just the message shows.
            list.firstOrNull { it.start > now && it.centers.isNotEmpty() }?.let { next ->
                Text("Ближайшее — ${whenText(next.start, now, id)}: ${centersText(next.centers)}.", color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        } else {
            // Sorting by ordinal keeps the row order stable.
            span.centers.sortedBy { it.ordinal }.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(centerColor(c))
                    Text("  ${centerName(c)} — до ${untilText(centerPeriods(c, list), now, id, to)}", color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
    }
}
