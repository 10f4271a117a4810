package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import hd.app.data.Content
import hd.app.data.TransitSpan
import hd.engine.Center
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

private val RU: Locale = Locale.forLanguageTag("ru")
private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * A key with no channel entry shows bare.
 */
private fun channelTitle(key: String) = Content.channel(key)?.let { "$key ${it.name}" } ?: key
/**
 * Hours are truncated. Anything under a day shows at least "1 ч", so 20 minutes reads as one hour,
 * and 50 hours gives "2 д 2 ч".
 */
private fun lengthText(d: Duration): String = d.toHours().let {
    if (it < 24) "${maxOf(it, 1L)} ч" else "${it / 24} д ${it % 24} ч"
}
private fun whenText(t: Instant, now: Instant, zone: ZoneId): String {
    val date = t.atZone(zone).toLocalDate(); val today = now.atZone(zone).toLocalDate()
    // Today, tomorrow and yesterday are judged by calendar date in the given zone, not by 24-hour
    // distance. Other dates get the short weekday, day and month, with trailing dots trimmed.
    val day = when (date) {
        today -> "сегодня"
        today.plusDays(1) -> "завтра"
        today.minusDays(1) -> "вчера"
        else -> "${date.dayOfWeek.getDisplayName(TextStyle.SHORT, RU)} ${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.SHORT, RU).trimEnd('.')}"
    }
    return "$day в ${CLOCK.format(t.atZone(zone))}"
}

@Composable
internal fun TransitDot(color: Long, size: Dp = 1.5f.dp) = Dot(color, size)

internal fun transitCenterColor(c: Center) = centerColor(c)

internal fun transitCenterName(c: Center) = centerName(c)

internal fun transitWhen(t: Instant, now: Instant, zone: ZoneId) = whenText(t, now, zone)

/**
 * The range text leaves out the duration.
 */
internal fun transitRange(a: Instant, b: Instant, now: Instant, zone: ZoneId, from: Instant, to: Instant) =
    rangeText(a, b, now, zone, from, to, withLength = false)

private fun calendarSpans(state: State<List<TransitSpan>>) = state.value

private fun calendarWeather(state: State<WeatherExtras>) = state.value

private fun setCalendarText(state: MutableState<String>, s: String) {
    state.value = s
}
