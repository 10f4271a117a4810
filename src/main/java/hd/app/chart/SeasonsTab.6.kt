package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.Planet
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

// This excerpt of SeasonsTab holds the SeasonRow composable: one season's row with its
// expandable card beneath. Members used here but declared in other parts:
// fun seasonCenterName(c: Center): String
// private fun lowerName(c: Center): String
// private fun day(t: Instant, now: Instant, zone: ZoneId): String
// private fun range(a: Instant, b: Instant, now: Instant, zone: ZoneId): String
// private fun weeksWord(n: Int): String
// private fun daysWord(n: Long): String
// @Composable private fun SeasonCard(chart: Chart, year: Seasons.Year, season: Seasons.Season, instant: Instant, id: ZoneId)
@Composable
private fun SeasonRow(
    chart: Chart,
    year: Seasons.Year,
    s: Seasons.Season,
    now: Instant,
    zone: ZoneId,
    openKey: String,
    onToggle: (String) -> Unit,
) {
    // The key comes only from pattern.first, so two rows sharing that value would open and close
    // together.
    val id = "season-" + s.pattern.first
    // Either all folds are forced open, or this row is the one currently opened.
    val open = LocalFoldsOpen.current || openKey == id
    // The interval is half-open, so at exactly s.end this row is no longer current and the next
    // season's row takes over.
    val isNow = now >= s.start && now < s.end
    val p = s.pattern
    // The highlight and inner padding apply only to the current season. Other rows stay flush with
    // no background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isNow) Palette.channelEmpty else Color.Transparent)
            .padding(if (isNow) 10.dp else 0.dp),
    ) {
        // Sending "" closes the row and sending id opens it. Because openKey holds a single id,
        // opening one row closes any other.
        Row(
            modifier = Modifier
                .foldStart(id, openKey == id, true)
                .fillMaxWidth()
                .clickable { onToggle(if (open) "" else id) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TransitDot(transitCenterColor(p.main), 6.dp)
            Column(
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = seasonCenterName(p.main),
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = range(s.start, s.end, now, zone),
                    color = Palette.text,
                    fontSize = 13.sp,
                )
                // Any body other than EARTH is labelled solar.
                val body = if (p.body == Planet.EARTH) "земной" else "солнечный"
                val with = if (p.with.isNotEmpty()) {
                    " · вместе с ним: " + p.with.joinToString { lowerName(it) }
                } else {
                    ""
                }
                // toDays truncates toward zero, so 30 hours shows as 1 day and 20 hours would be
                // 0. The floor of 1 keeps "через 0" from appearing.
                val whenText = if (isNow) {
                    "идёт сейчас, до " + day(s.end, now, zone)
                } else {
                    "через " + daysWord(Duration.between(now, s.start).toDays().coerceAtLeast(1L))
                }
                // The first letter is capitalised because body starts the line, while the other
                // parts sit mid-sentence.
                Text(
                    text = body.replaceFirstChar { it.uppercase() } + " · " + weeksWord(s.weeks.size) + with + " · " + whenText,
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            Icon(
                imageVector = if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp).size(18.dp),
                tint = Palette.textMuted,
            )
        }
        // The card stays out of the layout while closed and animates over 200 ms when opening and
        // 160 ms when closing.
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160)),
        ) {
            Column(modifier = Modifier.padding(start = 14.dp, top = 4.dp, bottom = 8.dp)) {
                SeasonCard(chart, year, s, now, zone)
                FoldEnd(id)
            }
        }
    }
}
