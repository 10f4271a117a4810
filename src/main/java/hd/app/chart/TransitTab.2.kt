package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.TransitSpan
import hd.app.data.TransitWeek
import hd.app.data.WeatherTerm
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.HdType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TransitCalendar(
    chart: Chart,
    /** Уже вычисленные транзиты: если они переданы, заново их не считают. */
    list: List<TransitSpan>? = null,
    /** Центр, чья ветка открыта в самом начале. */
    center: Center? = null,
    /** Открыть в самом начале ветку разрыва. */
    gap: Boolean = false,
) {
    val id = remember { ZoneId.systemDefault() }
    // The date is remembered once, so the week window does not roll over at midnight while this
    // screen stays composed.
    val date = remember { LocalDate.now(id) }
    val from = date.atStartOfDay(id).toInstant()
    // Both ends are local midnights seven days apart. On a daylight-saving change the span is 167
    // or 169 hours, not 168.
    val to = date.plusDays(7L).atStartOfDay(id).toInstant()
    // Loading restarts whenever the passed list, the chart or the date changes.
    val spans = produceState<List<TransitSpan>?>(list, chart, date) {
        // When transits were passed in, the initial value is already non-null, so nothing is
        // recomputed.
        if (value != null) return@produceState
        value = withContext(Dispatchers.Default) { loadSpans(chart, from, to) }
    }.value

    // Nothing below, including the weather load, starts until the transits exist.
    if (spans == null) {
        Text("Считаю транзиты на неделю…", color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    val now = Instant.now()
    val reflector = chart.type == HdType.REFLECTOR
    // Для рефлектора погоду не считают.
    val weather by produceState<WeatherExtras?>(null, chart, date, reflector) {
        if (reflector) return@produceState
        value = withContext(Dispatchers.Default) { loadExtras(chart, from, to) }
    }
    // Only centers the chart leaves open get a row.
    val visible = Center.entries.filter { chart.definition.isDefined(it).not() }
    // Раскрыта одна ветка: открытие следующей закрывает предыдущую.
    var fold by rememberSaveable {
        // The value is "gap" or a center name, and null means every branch is closed.
        mutableStateOf(if (gap) "gap" else center?.name) }
    if (reflector) NowTransit(chart, spans, now, id, from, to)
    // The map stays empty for a reflector and until weather arrives, so details show no weather
    // terms meanwhile.
    val light: Map<Pair<Center, Instant>, WeatherTerm> = remember(spans, weather) {
        weather?.let { voicedPeriods(visible, spans, it, now, to) } ?: emptyMap() }
    val lightBridge: Map<Instant, WeatherTerm> = remember(spans, weather) {
        weather?.let { voicedBridges(spans, it, now, to) } ?: emptyMap() }
    DayScale(date)
    if (TransitWeek.hasGaps(chart)) {
        // When LocalFoldsOpen is set, every branch shows as open, and a click only sets fold to
        // null.
        val folded = LocalFoldsOpen.current || fold == "gap"
        val periods = remember(spans) {
            spans.periodsOf({ it.bridged > 0 }) { span, channel ->
                channel.key in span.bridgeChannels }
        }
        StripRow(Palette.bridge, "Разрыв", periods, from, to, now, folded, Modifier.foldStart("gap", fold == "gap", true),
                onClick = { fold = if (folded) null else "gap" })
        AnimatedVisibility(visible = folded, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
            val details = if (reflector) null else bridgeDetails(chart, lightBridge, spans, now)
            PeriodDetails(periods, "На этой неделе транзиты ваш разрыв не закрывают.", now, id, from, to, chart,
                weather?.sky, details)
            FoldEnd("gap")
        }
    }
    visible.forEach { center ->
        val folded = LocalFoldsOpen.current || fold == center.name
        val periods = remember(center, spans) { centerPeriods(center, spans) }
        StripRow(centerColor(center), centerName(center), periods, from, to, now, folded,
            Modifier.foldStart(center.name, fold == center.name, true),
            onClick = { fold = if (folded) null else center.name })
        AnimatedVisibility(visible = folded, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
            val details = if (reflector) null else centerDetails(center, light, now)
            PeriodDetails(periods, "На этой неделе транзиты этот центр не определяют: он остаётся открытым.", now, id, from, to,
                chart, weather?.sky, details)
            FoldEnd(center.name)
        }
    }
    if (!reflector) {
        Column(modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            WeatherNow(chart, spans, weather, now, id, from, to, fold, { fold = it }) {
                SeasonSoon(chart, now, id, fold) { fold = it }
                WeatherToday(chart, weather, now, id, fold) { fold = it }
                WeatherLong(chart, weather, now, id, fold) { fold = it }
            }
        }
    }
}
