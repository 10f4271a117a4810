package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

// Card for one week of the year: the date range, the channels and centers
// the week closes, its season and, where the type shifts, the peak text.
@Composable
private fun YearWeekNote(
    chart: Chart,
    week: Seasons.YearWeek,
    now: Instant,
    zone: ZoneId,
    hasSeason: Boolean,
) {
    val keys = rememberSubject("type.transits-now")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.channelEmpty)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The range is half-open: a moment equal to week.end is not counted in this week.
        val current = now >= week.start && now < week.end
        Text(
            text = range(week.start, week.end, now, zone) + if (current) " · сейчас" else "",
            color = Palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        val data = week.week
        // With no channels, the centers and type note are skipped too.
        if (data.channels.isEmpty()) {
            Text(
                text = "Солнце и Земля в эти дни не замыкают у вас новых каналов.",
                color = Palette.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        } else {
            Text(weekLine(chart, data.channels), color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp)
            // Centers are sorted by ordinal so their order stays stable. The type note appears
            // only when the week's type differs from the chart's own. Parts that are absent are
            // dropped.
            val extra = listOfNotNull(
                data.centers.takeIf { it.isNotEmpty() }?.let {
                    "определены: ${it.sortedBy { c -> c.ordinal }.joinToString { c -> lowerName(c) }}"
                },
                typeAs(data.type).takeIf { data.type != chart.type },
            )
            if (extra.isNotEmpty()) {
                // This is capitalised after joining because either part may come first.
                Text(
                    text = extra.joinToString(" · ").replaceFirstChar { it.uppercase() },
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        week.season?.let {
            val sc = seasonCenterName(it.main)
            Text(
                text = if (hasSeason) "Это неделя сезона «$sc» — он раскрыт ниже." else "Это неделя сезона «$sc».",
                color = Palette.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // The peak part shows only when a key exists for this type pair and the subject holds text
        // under it; if either is missing, nothing is drawn.
        val changeKey = seasonChangeKey(chart.type, data.type)
        changeKey?.let { k -> keys[k]?.let { text ->
            Column(modifier = Modifier.padding(top = 4.dp)) {
                WeekPart("Пик: " + typeAs(data.type), text)
            }
        } }
    }
}
