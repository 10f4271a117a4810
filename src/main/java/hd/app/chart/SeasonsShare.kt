package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.HdType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

const val SHARE_SEASON_MESSAGE = "Мой сезон по дизайну человека. Свои сезоны можно посмотреть на seasons.example"

const val SHARE_YEAR_MESSAGE = "Мой год по дизайну человека. Свои сезоны можно посмотреть на seasons.example"

private val SHARE_DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))

/** Share presenter: each call composes [content] into a share image with the given name and message; a no-op by default. */
val LocalShareImage = staticCompositionLocalOf<(fileName: String, message: String, content: @Composable () -> Unit) -> Unit> { { _, _, _ -> } }

private val SHARE_MIN_HEIGHT = 782.dp

@Composable
fun ShareButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Button(
            onClick,
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = Palette.text, contentColor = Palette.background),
        ) { Text("Поделиться") }
    }
}

private const val MAX_GROUPS = 4 // at most this many season lines

/** Keeps the first non-blank line, without markdown bold markers; null when nothing is left. */
fun firstLine(text: String?): String? =
    text?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }?.replace("**", "")?.trim()?.ifEmpty { null }

/**
 * Share presentation of a time range. When both ends fall in one month it reads as "3–14 июля"
 * (day-dash-day-month), otherwise as "26 июня — 7 июля".
 */
fun shareRange(a: Instant, b: Instant, zone: ZoneId): String {
    // Both ends are read as dates in the given zone, so the same instants can show other days in
    // another zone.
    val first = a.atZone(zone).toLocalDate()
    val last = b.atZone(zone).toLocalDate()
    // Only the month is compared. For 3 July to 14 July this gives "3–14 июля", with the month
    // written once, after the last day.
    return if (first.month == last.month) "${first.dayOfMonth}–${shareRangeDay(last)}"
    else "${shareRangeDay(first)} — ${shareRangeDay(last)}"
}

// a plain space can wrap "14 июля" apart
private const val NBSP = '\u00a0'

/**
 * Every space in the formatted day becomes non-breaking, so day and month always stay on one line.
 */
private fun shareRangeDay(date: LocalDate) = SHARE_DAY.format(date).replace(' ', NBSP)

private const val MAX_RANGES = 3 // ranges per type line

private const val MAX_TYPES = 3

/**
 * Share-shaped data for the seasons: grouped by main center, the [MAX_GROUPS] groups with the largest
 * total of active elements kept and ordered by their earliest start; inside a group in chronological
 * order. One quote per line, taken from the group's earliest season.
 */
fun shareSeasons(seasons: List<Seasons.Season>, zone: ZoneId, quote: (Seasons.Pattern) -> String?): List<ShareLine> =
    seasons.groupBy { it.pattern.main }
        .values.sortedWith { a, b -> b.sumOf { it.pattern.active.size }.compareTo(a.sumOf { it.pattern.active.size }) }
        .take(MAX_GROUPS)
        .sortedWith { a, b -> a.minOf { it.start }.compareTo(b.minOf { it.start }) }
        .map { group ->
            val sorted = group.sortedBy { it.start }
            // The group is sorted by start, so the quote comes from its earliest season.
            ShareLine(
                dates = sorted.joinToString("  ·  ") { shareRange(it.start, it.end, zone) },
                quote = quote(sorted.first().pattern),
            )
        }

/**
 * Share-shaped data for the weeks of the year whose type differs from the chart's own: consecutive
 * weeks of one type merged into a range, only ranges not yet over, grouped by type in order of their
 * first range, at most [MAX_TYPES] types with up to [MAX_RANGES] ranges each.
 */
fun shareTypes(chart: Chart, year: Seasons.Year, now: Instant, zone: ZoneId, quote: (HdType) -> String?): List<ShareLine> =
    year.weeks
        .mapNotNull { week -> week.week.type.takeIf { it != chart.type }?.let { it to (week.start to week.end) } }
        .fold(mutableListOf<Triple<HdType, Instant, Instant>>()) { acc, (type, ext) ->
            val last = acc.lastOrNull()
            // A week extends the previous range only when it has the same type and starts exactly
            // where that range ends. A gap or a week of another type in between opens a new range,
            // so weeks 1–8 and 8–15 of one type become 1–15.
            if (last != null && last.first == type && last.third == ext.first) acc[acc.lastIndex] = Triple(type, last.second, ext.second)
            else acc.add(Triple(type, ext.first, ext.second))
            // The list keeps the order of year.weeks. After grouping, each type's ranges keep that
            // order, so types are ranked by their first remaining range and take(MAX_RANGES) keeps
            // the first ranges.
            acc
        }
        .filter { it.third > now } // only ranges that haven't ended yet
        .groupBy { it.first }
        .entries.sortedWith { a, b -> a.value.first().second.compareTo(b.value.first().second) }
        .take(MAX_TYPES)
        .map { (type, exts) ->
            ShareLine(
                dates = exts.take(MAX_RANGES).joinToString(", ") { shareRange(it.second, it.third, zone) },
                quote = quote(type),
            )
        }

@Composable
private fun ShareFrame(fill: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // The same value sets the side padding and the gap above the footer row.
    val pad = 28f
    Column(
        // fill: a fixed height with the content centred in it; otherwise at least SHARE_MIN_HEIGHT
        (if (fill) Modifier.fillMaxWidth().height(SHARE_MIN_HEIGHT) else Modifier.fillMaxWidth().heightIn(min = SHARE_MIN_HEIGHT)).background(Palette.background).padding(horizontal = pad.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only in fill mode does the content take the height left after the footer, so it centres
        // inside the fixed SHARE_MIN_HEIGHT. Otherwise it keeps its own height and the frame grows
        // past the minimum.
        Column(
            modifier = if (fill) Modifier.weight(1f) else Modifier,
            verticalArrangement = if (fill) Arrangement.spacedBy(16.dp, Alignment.CenterVertically) else Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) { content() }

        // the invitation takes the remaining width, the watermark follows at the bottom edge
        Row(
            Modifier.fillMaxWidth().padding(top = pad.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The weight lets the invitation take the width the watermark leaves, so long text
            // wraps before it reaches the watermark.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("А когда твои сезоны?", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("seasons.example", color = Palette.textMuted, fontSize = 15.sp)
            }
            Watermark(Modifier)
        }
    }
}

@Composable
private fun Kicker(text: String) = Text(text.uppercase(), color = Palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)

/** A year in share shape: kicker and headline, the year strip, the season lines, then the type lines if any. */
@Composable
fun SeasonsYearShare(chart: Chart, year: Seasons.Year, now: Instant, zone: ZoneId, seasons: List<ShareLine>, types: List<ShareLine>) {
    ShareFrame {
        // The kicker and headline sit 6 dp apart inside the frame's 16 dp spacing, so they read as
        // one block.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Kicker("Мой год")
            Text("Каждый год в эти недели Солнце включает во мне то, чего обычно нет", color = Palette.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp)
        }
        YearStrip(yearPlot(chart, year, now, zone))
        seasons.forEach { Line(it) }
        // The kicker appears only when there are type lines, so no heading is left standing alone.
        if (types.isNotEmpty()) {
            Kicker("Когда меня не узнать")
            types.forEach { Line(it) }
        }
    }
}

/** One share line: the dates, and the quote under them if there is one. */
@Composable
private fun Line(line: ShareLine) = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(line.dates, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    // A null quote leaves just the dates, with no empty text under them.
    line.quote?.let { Text(it, color = Palette.text, fontSize = 17.sp, lineHeight = 23.sp) }
}

/** One season in share shape: its dates and quote, and the year strip with this season and its opposite highlighted. */
@Composable
fun SeasonShare(chart: Chart, year: Seasons.Year, season: Seasons.Season, quote: String?, now: Instant, zone: ZoneId) {
    ShareFrame(fill = true) {
        Kicker("Мой сезон")
        Text(shareRange(season.start, season.end, zone), color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
        quote?.let { Text(it, color = Palette.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp) }
        // the season whose pattern starts opposite this one (32 of 64 apart) is highlighted too
        val opposite = year.seasons.find { it.pattern.first == (season.pattern.first + 32) % 64 }?.pattern
        // setOfNotNull drops the opposite pattern when no season matches it, and then only this
        // season is highlighted.
        YearStrip(yearPlot(chart, year, now, zone), set = setOfNotNull(season.pattern, opposite))
        // the mirror range, if the season has one
        val mirror = season.mirror?.let { " Ещё раз: ${shareRange(it.first, it.second, zone)}." }.orEmpty()
        // When there is no mirror, the string is empty and the text ends after the first sentence.
        Text("Каждый год.$mirror", color = Palette.textMuted, fontSize = 15.sp, lineHeight = 21.sp)
    }
}
